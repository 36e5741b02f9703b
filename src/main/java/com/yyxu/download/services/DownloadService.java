/*
 * Runs one thread per song, keyed by _id in mTasks, and reports every change through broadcasts
 * that carry the item and a progress value. addDownload skips songs already running and songs
 * whose file exists. Each thread streams to a .part file and renames it into place only when the
 * whole body has arrived, then removes itself from mTasks when it ends.
 */
package com.yyxu.download.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.github.kevinsawicki.http.HttpRequest;
import com.mp3downloader.data.DbManager;
import com.yyxu.download.utils.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads songs to the SD card, each on its own thread. "type" 6 adds the "item", 2 resumes the
 * unfinished downloads, 7 stops all. Broadcast types: 6 added, 0 progress, 1 done, 9 error, 10 already there.
 */
public class DownloadService extends Service {
	/**
	 * A concurrent map, because download threads remove their own entries while the main thread
	 * adds and reads them.
	 */
	private final Map<Integer, DownloadTask> mTasks = new ConcurrentHashMap<Integer, DownloadTask>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		switch (intent.getIntExtra("type", -1)) {
		case 6:
			addDownload((SongItem) intent.getParcelableExtra("item"));
			break;
		case 2:
			for (SongItem item : DbManager.getInstance(this).getDownloadingItemList()) {
				addDownload(item);
			}
			break;
		case 7:
			for (DownloadTask task : mTasks.values()) {
				task.mStopped = true;
			}
			break;
		}
		return START_NOT_STICKY;
	}

	private void addDownload(SongItem item) {
		if (mTasks.containsKey(item._id)) {
			return;
		}
		// Two items with the same singer and name share one file, so either one counts as
		// downloaded here.
		if (StorageUtils.getSongFile(item).exists()) {
			item._progress = 100;
			DbManager.getInstance(this).updateItemProgresss(item);
			// Both a progress broadcast at 100 and a type 10 broadcast go out, so receivers get
			// the finished state as well as the notice.
			broadcast(0, item, 100);
			broadcast(10, item, 100);
			return;
		}
		broadcast(6, item, 0);
		DownloadTask task = new DownloadTask(item);
		mTasks.put(item._id, task);
		task.start();
	}

	private void broadcast(int type, SongItem item, long progress) {
		Intent intent = new Intent("com.yyxu.download.activities.DownloadService");
		intent.putExtra("type", type);
		intent.putExtra("item", item);
		intent.putExtra("process_progress", progress);
		intent.putExtra("is_paused", false);
		sendBroadcast(intent);
	}

	private class DownloadTask extends Thread {
		private final SongItem mItem;
		/**
		 * Volatile, so the download loop sees a stop that the main thread sets.
		 */
		volatile boolean mStopped;

		DownloadTask(SongItem item) {
			mItem = item;
		}

		@Override
		public void run() {
			File file = StorageUtils.getSongFile(mItem);
			File part = new File(file.getPath() + ".part");
			try {
				HttpRequest request = HttpRequest.get(mItem._urlDownloadDirect);
				if (!request.ok()) {
					throw new IOException("HTTP " + request.code());
				}
				long total = request.contentLength();
				InputStream in = request.stream();
				OutputStream out = new FileOutputStream(part);
				byte[] buffer = new byte[8192];
				long done = 0;
				long shown = 0;
				int n;
				while (!mStopped && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					done += n;
					// With a 50,000-byte body, the first 8,192-byte read gives 16, which is sent.
					// 100 is never sent as progress, since type 1 marks the end, and an unknown
					// length keeps the percent at 0.
					long percent = total > 0 ? done * 100 / total : 0;
					if (percent > shown && percent < 100) {
						shown = percent;
						broadcast(0, mItem, percent);
					}
				}
				out.close();
				in.close();
				// a stopped download stays unfinished in DbManager, and type 2 starts it again
				if (!mStopped) {
					if (!part.renameTo(file)) {
						throw new IOException("Cannot save " + file);
					}
					broadcast(1, mItem, 100);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				part.delete();
				broadcast(9, mItem, -1);
			}
			finally {
				// The two-argument remove drops the entry only while it still maps to this task.
				mTasks.remove(mItem._id, this);
			}
		}
	}
}
