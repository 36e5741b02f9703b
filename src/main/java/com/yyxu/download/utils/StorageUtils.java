/*
 * Locates the download folder on external storage and each song's file in it, and checks whether
 * that storage can be read or written.
 */
package com.yyxu.download.utils;

import android.os.Environment;

import com.yyxu.download.services.SongItem;

import java.io.File;
import java.io.IOException;

public class StorageUtils {
	/** The folder on the SD card that downloads are saved into and played from. */
	public static File getDownloadDir() {
		return new File(Environment.getExternalStorageDirectory(), "Mp3Downloader");
	}

	public static File getSongFile(SongItem item) {
		// Singer "A/B" and name "Song" give "A_B - Song.mp3"; replacing the slash keeps the name a
		// single path segment.
		return new File(getDownloadDir(), (item._singer + " - " + item._name).replace('/', '_') + ".mp3");
	}

	public static boolean isSDCardPresent() {
		String state = Environment.getExternalStorageState();
		// Read-only storage counts as present here, unlike in isSdCardWrittenable.
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	public static boolean isSdCardWrittenable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static void mkdir() throws IOException {
		File dir = getDownloadDir();
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
	}
}
