/*
 * Plays a song file from the download folder with a single MediaPlayer and reports to the
 * ResultReceiver of the latest play request. Each request first stops whatever is playing, which
 * reports code 2 for the old song. A play request then opens the new file and posts a progress
 * task every second until stop, completion or destruction.
 */
package com.mp3downloader.player;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;

import com.yyxu.download.services.SongItem;
import com.yyxu.download.utils.StorageUtils;

import java.io.FileInputStream;

/**
 * Plays one downloaded song at a time: action 0 plays, 1 stops. Results (code 1985): 0 started,
 * 1 error, 2 stopped or ended, 3 progress in percent.
 */
public class PlayerService extends Service implements MediaPlayer.OnCompletionListener {
	private static final int PROGRESS_INTERVAL = 1000;

	private final Handler mHandler = new Handler();
	private MediaPlayer mPlayer;
	private ResultReceiver mReceiver;
	private SongItem mItem;
	private int mPos;

	private final Runnable mProgressTask = new Runnable() {
		public void run() {
			// The percent is position times 100 over duration, rounded down: at 2000 ms of a 4000
			// ms song this gives 50, and max(1, ...) keeps a zero duration from dividing by zero.
			sendResult(3, mPlayer.getCurrentPosition() * 100 / Math.max(1, mPlayer.getDuration()));
			mHandler.postDelayed(this, PROGRESS_INTERVAL);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Stopping before reading the new extras lets the stop result still carry the old song,
		// position and receiver.
		stop();
		// A missing action defaults to 1, so such a request only stops.
		if (intent.getIntExtra("PlayerService.action", 1) == 0) {
			mReceiver = intent.getParcelableExtra("PlayerService.receiver");
			mItem = intent.getParcelableExtra("PlayerService.SongItem");
			mPos = intent.getIntExtra("PlayerService.pos_in_list", 0);
			mPlayer = new MediaPlayer();
			try {
				FileInputStream in = new FileInputStream(StorageUtils.getSongFile(mItem));
				mPlayer.setDataSource(in.getFD());
				mPlayer.prepare();
				in.close();
				mPlayer.setOnCompletionListener(this);
				mPlayer.start();
				sendResult(0, 0);
				mHandler.postDelayed(mProgressTask, PROGRESS_INTERVAL);
			}
			catch (Exception e) {
				e.printStackTrace();
				// The error result is sent after the player is cleared, so a later stop sends no
				// code 2 for this song.
				mPlayer.release();
				mPlayer = null;
				sendResult(1, 0);
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		stop();
	}

	@Override
	public void onDestroy() {
		stop();
		super.onDestroy();
	}

	private void stop() {
		if (mPlayer != null) {
			mHandler.removeCallbacks(mProgressTask);
			mPlayer.release();
			mPlayer = null;
			sendResult(2, 0);
		}
	}

	private void sendResult(int result, int progress) {
		Bundle data = new Bundle();
		data.putParcelable("PlayerService.SongItem", mItem);
		data.putInt("PlayerService.pos_in_list", mPos);
		data.putInt("PlayerService.result", result);
		data.putInt("PlayerService.result.progress", progress);
		mReceiver.send(1985, data);
	}
}
