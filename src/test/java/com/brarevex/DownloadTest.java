/*
 * Drives the app through its screens with Robolectric. A search on the first tab and a tap on the
 * first result start a download; the tests then check messages on screen, rows in the Downloads
 * and Library tabs, the database and the saved file. Rows put into DbManager before launch cover
 * resuming, failures and repeats.
 */
package com.brarevex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.mp3downloader.data.DbManager;
import com.yyxu.download.services.SongItem;
import com.yyxu.download.utils.StorageUtils;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import web.WebStandIn;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * Gets the same helper the app gets for this application.
	 */
	private final DbManager db = DbManager.getInstance(RuntimeEnvironment.getApplication());

	@Before
	public void setUp() throws Exception {
		Phone.start();
	}

	/** Searches on the search tab and taps the first song found. */
	private static void download(MainActivity main, String keyword) throws Exception {
		// Clears any Crouton still shown from a previous step before searching.
		Crouton.cancelAllCroutons();
		View search = ((Fragment) main.getFragment(0)).getView();
		((EditText) search.findViewById(R.id.edt_search)).setText(keyword);
		search.findViewById(R.id.btn_search).performClick();
		ListView list = (ListView) search.findViewById(R.id.listview);
		// Waits up to 5000 ms until the first result's name contains the keyword, so the tap lands
		// on the searched song.
		assertTrue(Phone.waitFor(5000, () -> list.getCount() > 0 && ((SongItem) list.getItemAtPosition(0))._name.toLowerCase().contains(keyword)));
		list.performItemClick(null, 0, 0);
	}

	/** The list of the Downloads (1) or Library (2) tab. */
	static ListView tab(MainActivity main, int position) {
		return (ListView) ((ViewGroup) ((Fragment) main.getFragment(position)).getView()).getChildAt(0);
	}

	static SongItem song(int id, int progress, long date) {
		SongItem item = new SongItem();
		item._id = id;
		item._name = "Song " + id;
		item._singer = "Singer";
		item._album = "Album";
		item._urlDownloadDirect = "http://mp3.example.com/file/" + id + ".mp3";
		item._progress = progress;
		item._date = date;
		return item;
	}

	@Test
	public void foundSongIsDownloadedToTheSdCard() throws Exception {
		MainActivity main = Phone.main();
		download(main, "summer");
		assertTrue(Phone.screen().contains("Get direct link..."));
		assertTrue(Phone.waitFor(5000, () -> Phone.screen().contains("Start downloading \"Summer Love\" (The Waves - Blue Days)")));
		assertTrue(Phone.waitFor(5000, () -> Phone.screen().contains("The Waves - Blue Days [done]")));
		SongItem item = db.getDownloadedItemList().get(0);
		assertArrayEquals(WebStandIn.songBytes(1), Files.readAllBytes(StorageUtils.getSongFile(item).toPath()));
		assertEquals(1, tab(main, 2).getCount());
		// progress % 100 > 0 holds only for a percent from 1 to 99, so this needs at least one
		// intermediate progress broadcast, not just a 100.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> i.getIntExtra("type", -1) == 0 && i.getLongExtra("process_progress", 0) % 100 > 0));

		download(main, "summer");
		assertTrue(Phone.waitFor(5000, () -> Phone.screen().contains("\"Summer Love\" is already downloaded")));
		// Downloading the same song again keeps a single row in the Downloads tab.
		assertEquals(1, tab(main, 1).getCount());
	}

	@Test
	public void queuedLinklessAndMissingSongs() throws Exception {
		MainActivity main = Phone.main();
		db.insertOrReplaceItem(song(2, 50, 0));
		// another app's broadcast is refused
		PackageInfo other = new PackageInfo();
		other.packageName = "other";
		shadowOf(main.getPackageManager()).installPackage(other);
		main.createPackageContext("other", 0).sendBroadcast(new Intent("com.yyxu.download.activities.DownloadService").putExtra("type", 9).putExtra("item", song(2, 50, 0)));
		download(main, "love me");
		assertTrue(Phone.waitFor(5000, () -> Phone.screen().contains("\"Love Me Again\" is in download queue")));

		download(main, "no link");
		assertTrue(Phone.waitFor(5000, () -> Phone.screen().contains("Canot get direct download link for \"No Link Here\"")));

		download(main, "gone file");
		assertTrue(Phone.waitFor(5000, () -> Phone.screen().contains("Broken Band - Lost [error]")));
		assertEquals(-1, db.getAllItemList().get(0)._progress);
		assertTrue(!StorageUtils.getSongFile(db.getAllItemList().get(0)).exists());

		// a link that comes after the screen has gone starts nothing
		download(main, "summer");
		Phone.ACTIVITIES.get(0).pause().stop().destroy();
		// The condition never holds, so this simply lets 500 ms pass for any late work.
		Phone.waitFor(500, () -> false);
		// The count stays at 2, so the search made just before the screen closed added no row.
		assertEquals(2, db.getAllItemList().size());
	}

	@Test
	public void unfinishedDownloadResumesOnLaunch() throws Exception {
		db.insertOrReplaceItem(song(5, 30, 1));
		db.insertOrReplaceItem(song(4, -1, 2));
		db.insertOrReplaceItem(song(3, 100, 3));
		// Of ids 5 (progress 30), 4 (-1) and 3 (100), only 5 lies between 0 and 99, so it alone is
		// unfinished.
		assertEquals(5, db.getDownloadingItemList().get(0)._id);
		Phone.main();
		assertTrue(Phone.waitFor(5000, () -> db.getDownloadingItemList().isEmpty()));
		// Newest first, the downloaded rows are 3 (date 3) and then 5 (date 1), so index 1 is the
		// resumed song.
		assertEquals(5, db.getDownloadedItemList().get(1)._id);
		// The file name depends only on singer and name, so a new item with id 5 finds the same
		// file.
		assertArrayEquals(WebStandIn.songBytes(5), Files.readAllBytes(StorageUtils.getSongFile(song(5, 0, 0)).toPath()));
		// All rows by date are 3, 4, 5; index 1 is the failed song, which stays at -1 and is not
		// retried.
		assertEquals(-1, db.getAllItemList().get(1)._progress);
	}
}
