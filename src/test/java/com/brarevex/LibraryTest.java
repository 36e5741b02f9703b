/*
 * Plays the two stored songs from the Library tab against a media player that reports 4000 ms,
 * stepping the main looper to check the playing label. It covers switching songs, stopping,
 * completion, a missing file and leaving the screen.
 */
package com.brarevex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.mp3downloader.data.DbManager;
import com.yyxu.download.services.SongItem;
import com.yyxu.download.utils.StorageUtils;

import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	private static String row(ListView list, int position) {
		// Builds the row with no view to reuse, so it reflects the adapter's current state.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(android.R.id.text2)).getText().toString();
	}

	private static void play(ListView list, int position, long millis) throws Exception {
		list.performItemClick(null, position, 0);
		Phone.step();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void playsAndStopsDownloadedSongs() throws Exception {
		Phone.start();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
		StorageUtils.mkdir();
		SongItem[] songs = { DownloadTest.song(1, 100, 1), DownloadTest.song(2, 100, 2) };
		for (SongItem song : songs) {
			DbManager.getInstance(RuntimeEnvironment.getApplication()).insertOrReplaceItem(song);
			Files.write(StorageUtils.getSongFile(song).toPath(), new byte[] { 1, 2, 3 });
		}
		MainActivity main = Phone.main();
		ListView list = DownloadTest.tab(main, 2);
		assertEquals(2, list.getCount());
		assertEquals("Singer - Album", row(list, 0));

		// Ticks at 1000 and 2000 ms give 2000 * 100 / 4000 = 50; sorted by date, row 0 is Song 2.
		play(list, 0, 2100);
		assertEquals("Singer - Album [playing 50%]", row(list, 0));
		// Playing Song 1 stops Song 2 first, which clears its label; one tick then gives 25%.
		play(list, 1, 1000);
		assertEquals("Singer - Album", row(list, 0));
		assertEquals("Singer - Album [playing 25%]", row(list, 1));
		play(list, 1, 0);
		assertEquals("Singer - Album", row(list, 1));

		// 4100 ms passes the 4000 ms length, so completion stops the song and the label clears.
		play(list, 0, 4100);
		assertEquals("Singer - Album", row(list, 0));

		Files.delete(StorageUtils.getSongFile(songs[0]).toPath());
		// Song 1's file is gone, so opening it fails and the error message shows.
		play(list, 1, 0);
		assertTrue(Phone.screen().contains("Cannot play \"Song 1\""));

		play(list, 0, 0);
		assertEquals("Singer - Album [playing 0%]", row(list, 0));
		main.onBackPressed();
		Phone.step();
		assertEquals("Singer - Album", row(list, 0));
	}
}
