package com.mp3downloader.data;

import com.yyxu.download.services.SongItem;

import java.util.ArrayList;

/**
 * The songs of a search, gathered page by page.
 */
public class SearchList {
	public int mCurrentPage = 1;
	public int mTotalPage = 0;
	public ArrayList<SongItem> mSongList = new ArrayList<SongItem>();

	/** Appends the songs of one fetched page and takes its page count. */
	public void cloneResult(SearchList page) {
		mSongList.addAll(page.mSongList);
		mTotalPage = page.mTotalPage;
	}
}
