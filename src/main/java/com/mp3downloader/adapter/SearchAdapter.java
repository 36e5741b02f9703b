package com.mp3downloader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.yyxu.download.services.SongItem;

import java.util.ArrayList;

/**
 * Rows of songs: the name, then singer, album and the song's state.
 */
public class SearchAdapter extends BaseAdapter {
	private final Context mContext;
	private ArrayList<SongItem> mItems = new ArrayList<SongItem>();

	public SearchAdapter(Context context) {
		mContext = context;
	}

	public void updateAdapter(ArrayList<SongItem> items) {
		mItems = items;
		notifyDataSetChanged();
	}

	/** Puts the song in place of the one with its _id, or on top. */
	public void putItem(SongItem item, boolean toTop) {
		int i = 0;
		while (i < mItems.size() && mItems.get(i)._id != item._id) {
			i++;
		}
		if (i < mItems.size() && !toTop) {
			mItems.set(i, item);
		}
		else {
			if (i < mItems.size()) {
				mItems.remove(i);
			}
			mItems.add(0, item);
		}
		notifyDataSetChanged();
	}

	/** The state shown after singer and album: here, whether the song was opened. */
	protected String getState(SongItem item) {
		return item._hasView == 1 ? "viewed" : "";
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public SongItem getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mItems.get(position)._id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false);
		SongItem item = getItem(position);
		String state = getState(item);
		((TextView) row.findViewById(android.R.id.text1)).setText(item._name);
		((TextView) row.findViewById(android.R.id.text2))
				.setText(item._singer + " - " + item._album + (state.length() > 0 ? " [" + state + "]" : ""));
		return row;
	}
}
