/*
 * Lists finished downloads and drives PlayerService. A tap sends a play or stop request that
 * carries a receiver from MainActivity, and the service's results come back through onStartPlay,
 * onStopPlay, onPlayError and updateSongProgress. mPlayingId and mProgress are the only state, and
 * each change to them redraws the rows so the playing song shows its percent.
 */
package com.brarevex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mp3downloader.adapter.SearchAdapter;
import com.mp3downloader.data.DbManager;
import com.mp3downloader.player.PlayerService;
import com.yyxu.download.services.SongItem;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * Library tab: the downloaded songs. A tap plays a song, or stops it when it is the one playing.
 */
public class LibraryFragment extends Fragment implements IBaseFragment {
	private SearchAdapter mAdapter;
	/**
	 * -1 means no song is playing; the value is compared with each row's _id.
	 */
	private int mPlayingId = -1;
	private int mProgress;

	public interface OnLibraryChangeListener {
		public void onLibraryChange();
	}

	public static LibraryFragment newInstance(int position) {
		return new LibraryFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdapter = new SearchAdapter(getActivity()) {
			@Override
			protected String getState(SongItem item) {
				return item._id == mPlayingId ? "playing " + mProgress + "%" : "";
			}
		};
		mAdapter.updateAdapter(DbManager.getInstance(getActivity()).getDownloadedItemList());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = new ListView(getActivity());
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				SongItem item = mAdapter.getItem(position);
				Intent i = new Intent(getActivity(), PlayerService.class);
				// Action 1 stops the tapped song when it is the one playing, and action 0 starts
				// it; either way, the service first stops whatever is playing.
				i.putExtra("PlayerService.action", item._id == mPlayingId ? 1 : 0);
				i.putExtra("PlayerService.receiver", ((MainActivity) getActivity()).getPlayerServiceReceiver());
				i.putExtra("PlayerService.SongItem", item);
				i.putExtra("PlayerService.pos_in_list", position);
				getActivity().startService(i);
			}
		});
		return list;
	}

	public void onNewDownloadFinish(SongItem item) {
		mAdapter.putItem(item, true);
	}

	public void onStartPlay(SongItem item, int pos) {
		mPlayingId = item._id;
		// Progress restarts at 0, so the row reads "playing 0%" until the first progress result
		// arrives.
		mProgress = 0;
		mAdapter.notifyDataSetChanged();
	}

	public void onStopPlay(SongItem item, int pos) {
		// A stop result for a song other than the playing one leaves the marker alone.
		if (item._id == mPlayingId) {
			mPlayingId = -1;
		}
		mAdapter.notifyDataSetChanged();
	}

	public void onPlayError(SongItem item, int pos) {
		Crouton.makeText(getActivity(), "Cannot play \"" + item._name + "\"", Style.ALERT).show();
	}

	/**
	 * Only the percent is kept; it applies to the row whose _id equals mPlayingId.
	 */
	public void updateSongProgress(int progress) {
		mProgress = progress;
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onUpdate() {

	}

	@Override
	public void onReset() {

	}
}
