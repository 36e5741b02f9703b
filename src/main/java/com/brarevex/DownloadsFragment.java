/*
 * Shows every stored download, newest first, as rows whose state label comes from the progress
 * value, and lets callers add or refresh single rows as downloads change.
 */
package com.brarevex;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mp3downloader.adapter.SearchAdapter;
import com.mp3downloader.data.DbManager;
import com.yyxu.download.services.SongItem;

/**
 * Downloads tab: every download, newest first, with its state.
 */
public class DownloadsFragment extends Fragment implements IBaseFragment {
	private SearchAdapter mAdapter;

	public interface OnDownloadsChangeListener {
		public void onDownloadsChange();
	}

	public static DownloadsFragment newInstance(int position) {
		return new DownloadsFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdapter = new SearchAdapter(getActivity()) {
			@Override
			protected String getState(SongItem item) {
				// Maps progress to a label: -1 gives "error", 100 gives "done", and anything else
				// shows as its percent, so 42 shows as "42%".
				return item._progress == -1 ? "error" : item._progress == 100 ? "done" : item._progress + "%";
			}
		};
		mAdapter.updateAdapter(DbManager.getInstance(getActivity()).getAllItemList());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = new ListView(getActivity());
		list.setAdapter(mAdapter);
		return list;
	}

	/**
	 * Adds the item on top, or moves an existing row with the same _id to the top, so a repeated
	 * download keeps a single row.
	 */
	public void addNewDownloadItem(SongItem item) {
		mAdapter.putItem(item, true);
	}

	/**
	 * Replaces the row with the same _id in place, or adds the item on top if no row has that _id.
	 */
	public void updateSongItem(SongItem item) {
		mAdapter.putItem(item, false);
	}

	@Override
	public void onUpdate() {

	}

	@Override
	public void onReset() {

	}
}
