/*
 * Calls its listener once when the last row comes into view. It then waits for onLoadMoreComplete
 * before asking again, and stops asking once the last page is reached.
 */
package com.mp3downloader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A list that asks for its next page once it is scrolled to its last row.
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {
	public interface OnLoadMoreListener {
		public void onLoadMore();
	}

	private OnLoadMoreListener mListener;
	private boolean mIsLoading;
	private boolean mHasMore = true;

	public LoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(this);
	}

	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		mListener = listener;
	}

	public void startNewLoadMore() {
		mIsLoading = false;
		mHasMore = true;
	}

	public void onLoadMoreComplete(int currentPage, int totalPage) {
		mIsLoading = false;
		// Page 2 of 5 leaves more to load; page 5 of 5 ends requests until startNewLoadMore is
		// called.
		mHasMore = currentPage < totalPage;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// With 10 rows above, 5 visible and 15 in all, 10 + 5 >= 15 fires the listener; an empty
		// list never fires it.
		if (mListener != null && !mIsLoading && mHasMore && totalItemCount > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			mIsLoading = true;
			mListener.onLoadMore();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
