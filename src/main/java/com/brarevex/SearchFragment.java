/*
 * Lets the user search songs by keyword, show the results page by page, and queue a chosen song
 * for download. A new search or a load-more request writes a URL into mSearchUrl and runs
 * mSearchTask on a new thread. The parsed page is posted back through mHandler to
 * mAfterSearchTask, which hands it to mSearchListResult.cloneResult and refreshes the adapter and
 * the list footer. Tapping a row either downloads at once when a direct link is known, or first
 * runs mGetDirectLink on a new thread and then mAfterGetDirectLink on the UI thread.
 * onStartDownload skips songs already in the database's downloading list, records the song, tells
 * the host activity and starts the download service.
 */
package com.brarevex;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;

import com.github.kevinsawicki.http.HttpRequest;
import com.mp3downloader.adapter.SearchAdapter;
import com.mp3downloader.data.DbManager;
import com.mp3downloader.data.SearchList;
import com.mp3downloader.net.ParsingUtils;
import com.mp3downloader.net.UrlBuilder;
import com.mp3downloader.widget.LoadMoreListView;
import com.yyxu.download.services.SongItem;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;

import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.TextView;

public class SearchFragment extends Fragment implements IBaseFragment {
	private static final String TAG = SearchFragment.class.getSimpleName();
	/**
	 * Bundle key under which mPosition survives recreation, written in onSaveInstanceState and
	 * read back in onCreate.
	 */
	private static final String KEY_POSITION = "ContentFragment:Position";
	/**
	 * Set by newInstance and carried through saved state; nothing else in this class reads it.
	 */
	private int mPosition;

	/**
	 * Sets the field directly rather than through arguments, so after recreation the value comes
	 * back only from the Bundle under KEY_POSITION.
	 */
	public static SearchFragment newInstance(int position) {
		SearchFragment f = new SearchFragment();
		f.mPosition = position;
		return f;
	}

	private Button mBtnSearch;
	private EditText mEdtSearch;
	private Button mBtnClear;

	/**
	 * One dialog is shared by searching and by direct-link fetching; its message is reset before
	 * each show.
	 */
	private ProgressDialog mDialog;
	/**
	 * Host activity, cast in onAttach; onStartDownload reports each new download to it.
	 */
	private OnSearchChangeListener mCallback;
	/**
	 * Bound to the looper of the thread that constructs the fragment; the worker runnables post
	 * all their view work through it.
	 */
	private final Handler mHandler = new Handler();
	private LoadMoreListView mListView;
	private SearchAdapter mAdapter;
	private TextView mEmptyView;

	/**
	 * URL of the request now awaited; an empty string means none is pending.
	 */
	private String mSearchUrl = "";
	/**
	 * Results shown in the list; each new search replaces it with a fresh SearchList, and its
	 * mCurrentPage and mTotalPage decide whether load-more fetches another page.
	 */
	private SearchList mSearchListResult;
	/**
	 * Hand-off slot from mSearchTask to mAfterSearchTask; set to null when a new search starts.
	 */
	private SearchList mSearchListTempResult;
	/**
	 * Row tapped last, shared by the click handler, mGetDirectLink on its worker thread and
	 * mAfterGetDirectLink.
	 */
	private SongItem mItemToDownload;

	// Container Activity must implement this interface
	public interface OnSearchChangeListener {
		public void onSearchChange();

		/**
		 * Called by onStartDownload after the song is written to the database and before the
		 * download service is started.
		 */
		public void onNewSongDownload(SongItem newSong);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			mCallback = (OnSearchChangeListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnSearchChangeListener");
		}
	}

	/**
	 * Enables both buttons only when the trimmed text is non-empty, so whitespace such as "  "
	 * trims to "" and keeps Search and Clear disabled.
	 */
	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String keyword = s.toString().trim();
			if (TextUtils.isEmpty(keyword)) {
				mBtnClear.setEnabled(false);
				mBtnSearch.setEnabled(false);
			} else {
				mBtnClear.setEnabled(true);
				mBtnSearch.setEnabled(true);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private View.OnClickListener mClearListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Setting empty text fires mTextWatcher, which disables both buttons.
			mEdtSearch.setText("");
			mBtnSearch.setEnabled(false);

			// open keyboard

			mEdtSearch.postDelayed(new Runnable() {

				@Override
				public void run() {
					// Runs 50 ms after the clear through the view's message queue, then asks for
					// the soft keyboard on the search box.
					InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
					mgr.showSoftInput(mEdtSearch, 0);
				}
			}, 50);

		}
	};

	private View.OnClickListener mSearchListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Same path as the keyboard's search action set up in onCreateView.
			onSearch();

		}

	};

	/**
	 * Runs off the UI thread and blocks on the request. It touches no views; it posts the parsed
	 * page, taken once and only while its URL is current. A failed request gives an empty page.
	 */
	private Runnable mSearchTask = new Runnable() {
		public void run() {

			// Read once, so the request and the later comparison use the same URL even if
			// mSearchUrl changes while this thread waits.
			final String url = mSearchUrl;
			Log.d(TAG, "SearchTask @url=" + url);
			HttpRequest request = HttpRequest.get(url);
			request.userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64; rv:17.0) Gecko/20100101 Firefox/17.0");
			request.accept("text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			// Asks for gzip and has the library decompress the body before body() reads it.
			request.acceptEncoding("gzip");
			request.acceptGzipEncoding();
			request.acceptGzipEncoding().uncompress(true);

			String response = "";
			try {
				// body() blocks until the whole response is read; on HttpRequestException response
				// stays the empty string.
				response = request.body();
			}
			catch (HttpRequest.HttpRequestException e) {
				e.printStackTrace();
			}

			// Parsing is done here on the worker thread, so the UI thread only receives the
			// finished page.
			final SearchList page = ParsingUtils.parseSearchList(response);

			mHandler.post(new Runnable() {
				public void run() {
					// A search or load-more started meanwhile has replaced mSearchUrl, so this
					// response is dropped instead of being mixed with the newer one.
					if (url.equals(mSearchUrl)) {
						mSearchUrl = "";
						mSearchListTempResult = page;
						mAfterSearchTask.run();
					}
				}
			});
		}
	};

	/**
	 * Runs on the UI thread after mSearchTask and returns early once the fragment is detached,
	 * since it needs the views and dialog. It then applies the page, refreshes the adapter, shows
	 * the empty view only for zero songs and reports the page numbers to the list.
	 */
	private Runnable mAfterSearchTask = new Runnable() {
		public void run() {
			if (getActivity() == null)
				return;

			// Read before cloneResult, so this is the page number that was requested for this
			// response.
			if (mSearchListResult.mCurrentPage == 1) {
				String keyword = mEdtSearch.getText().toString().trim();
				// Setting the text fires mTextWatcher again, which re-evaluates the buttons from
				// the trimmed value.
				mEdtSearch.setText(keyword);
				mEdtSearch.setSelection(keyword.length());
			}

			if (mDialog.isShowing())
				mDialog.dismiss();

			mSearchListResult.cloneResult(mSearchListTempResult);
			mAdapter.updateAdapter(mSearchListResult.mSongList);

			if (mSearchListResult.mSongList.size() == 0)
				mEmptyView.setVisibility(View.VISIBLE);
			else
				mEmptyView.setVisibility(View.GONE);

			// Lets LoadMoreListView end its loading state; onLoadMore requests another page only
			// while mCurrentPage < mTotalPage.
			mListView.onLoadMoreComplete(mSearchListResult.mCurrentPage, mSearchListResult.mTotalPage);

			Log.d(TAG, "SearchList: there is " + mSearchListResult.mSongList.size() + " items");

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a saved value overrides mPosition; on first creation the value set by newInstance
		// stays.
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_POSITION)) {
			mPosition = savedInstanceState.getInt(KEY_POSITION);
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_POSITION, mPosition);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = org.holoeverywhere.LayoutInflater.from(getActivity()).inflate(R.layout.search_main, container, false);

		mEdtSearch = (EditText) v.findViewById(R.id.edt_search);
		mBtnClear = (Button) v.findViewById(R.id.btn_clear);
		mBtnSearch = (Button) v.findViewById(R.id.btn_search);

		// Starts with empty text and both buttons disabled, matching what mTextWatcher sets for
		// empty input.
		mEdtSearch.setText("");
		mBtnClear.setEnabled(false);
		mBtnSearch.setEnabled(false);

		mBtnClear.setOnClickListener(mClearListener);
		mBtnSearch.setOnClickListener(mSearchListener);
		mEdtSearch.addTextChangedListener(mTextWatcher);

		mEdtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event) {
				// Returning true consumes the search action; any other action falls through to the
				// default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					onSearch();
					return true;
				}

				return false;
			}
		});

		// Cancelling only hides the dialog; the worker thread keeps running and its result is
		// still shown.
		mDialog = new ProgressDialog(getActivity());
		mDialog.setCancelable(true);
		mDialog.setIndeterminate(true);
		mDialog.setMessage("Searching...");

		// Gives onLoadMore page numbers to read even before the first search.
		mSearchListResult = new SearchList();
		mAdapter = new SearchAdapter(getActivity());

		mListView = (LoadMoreListView) v.findViewById(R.id.listview);
		mEmptyView = (TextView) v.findViewById(android.R.id.empty);

		// Stays hidden until a search returns zero songs.
		mEmptyView.setVisibility(View.GONE);

		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				closeKeyboard();

				mItemToDownload = mAdapter.getItem(position);

				// Both conditions are needed for an immediate download; otherwise the direct link
				// is fetched first from _urlDownloadWindow.
				if (mItemToDownload._hasView == 1 && !TextUtils.isEmpty(mItemToDownload._urlDownloadDirect)) {
					onStartDownload(mItemToDownload);
				}
				else {
					Log.d(TAG, "Download: " + mItemToDownload._urlDownloadWindow);
					mDialog.setMessage("Get direct link...");
					if (!mDialog.isShowing())
						mDialog.show();
					// mGetDirectLink reads mItemToDownload, so it must be assigned before this
					// thread starts.
					new Thread(mGetDirectLink).start();

					// Update layout
					mItemToDownload._hasView = 1;
					// Redraws the list for the _hasView change made just above; a later tap on
					// this row, once its direct link is fetched, takes the first branch.
					mAdapter.notifyDataSetChanged();
				}
			}
		});

		mListView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				// SEARCH TASK
				if (mSearchListResult.mCurrentPage < mSearchListResult.mTotalPage) {
					// Increments before building the URL, so on page 1 of 3 this requests page 2;
					// once mCurrentPage reaches mTotalPage no request is made.
					mSearchListResult.mCurrentPage++;

					// The keyword is reread from the box, so an edit made without pressing search
					// changes the query for the next page.
					String keyword = mEdtSearch.getText().toString().trim();
					mSearchUrl = UrlBuilder.buildSearchListUrl(keyword, mSearchListResult.mCurrentPage);

					new Thread(mSearchTask).start();
				}
				else {
					Log.d(TAG, "There is only " + mSearchListResult.mTotalPage + " pages. Stop LOADMORE");
				}
			}
		});

		return v;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Interface IBaseFragment
	@Override
	public void onUpdate() {

	}

	@Override
	public void onReset() {

	}

	/**
	 * Whitespace-only input clears the box and shows an alert instead of searching. Otherwise
	 * resets the list, the load-more state and the result holder, then starts mSearchTask for the
	 * fresh holder's page.
	 */
	private void onSearch() {

		String keyword = mEdtSearch.getText().toString().trim();
		if (TextUtils.isEmpty(keyword)) {
			mEdtSearch.setText("");
			Crouton.makeText(getActivity(), "You provide an invalid keyword. Please try again", Style.ALERT).show();
			return;
		}

		mListView.startNewLoadMore();
		mListView.setSelection(0);
		// A fresh SearchList drops the earlier pages; the URL below is built from its
		// mCurrentPage.
		mSearchListResult = new SearchList();

		closeKeyboard();
		mSearchUrl = UrlBuilder.buildSearchListUrl(keyword, mSearchListResult.mCurrentPage);
		mDialog.setMessage("Searching...");
		// Shows the dialog only when that fresh page number is 1.
		if (!mDialog.isShowing() && mSearchListResult.mCurrentPage == 1)
			mDialog.show();

		// Cleared so no page from the previous search remains in the hand-off slot.
		mSearchListTempResult = null;
		new Thread(mSearchTask).start();

	}

	/**
	 * Starts a download only when a direct link exists and the song's _id is not already in the
	 * downloading list; a queued song just gets a notice.
	 */
	private void onStartDownload(SongItem result) {
		if (result != null && !TextUtils.isEmpty(result._urlDownloadDirect)) {

			ArrayList<SongItem> songsInDownload = DbManager.getInstance(getActivity()).getDownloadingItemList();
			boolean isSongInQueue = false;
			for (SongItem item : songsInDownload) {
				// Songs are matched by _id alone.
				if (item._id == result._id) {
					isSongInQueue = true;
					break;
				}
			}

			if (isSongInQueue) {
				// Clears queued notices first, so this one appears at once instead of waiting
				// behind others.
				Crouton.clearCroutonsForActivity(getActivity());
				Crouton.makeText(getActivity(), "\"" + result._name + "\" is in download queue. Please wait...", Style.CONFIRM).show();
				return;
			}

			Log.d(TAG, "Start download MP3: " + result._urlDownloadDirect);
			Crouton.makeText(getActivity(), "Start downloading \"" + result._name + "\" (" + result._singer + " - " + result._album + ")", Style.INFO).show();
			// Timestamp is set before the insert so the stored row carries the start time.
			result._date = System.currentTimeMillis();
			DbManager.getInstance(getActivity()).insertOrReplaceItem(result);
			mCallback.onNewSongDownload(result);

			// Limited to this app's package, so only this app's own service handling that action
			// can receive it.
			Intent downloadIntent = new Intent("com.yyxu.download.services.IDownloadService").setPackage(getActivity().getPackageName());
			downloadIntent.putExtra("type", 6);
			downloadIntent.putExtra("item", result);
			getActivity().startService(downloadIntent);
		}
		else {
			Crouton.makeText(getActivity(), "Canot get direct download link for \"" + result._name + "\". Please try others song.", Style.ALERT).show();
		}

	}

	/**
	 * Runs on a worker thread: fetches the page at _urlDownloadWindow, parses a direct link into
	 * mItemToDownload and posts mAfterGetDirectLink. If the request fails, the parser gets an
	 * empty string.
	 */
	private Runnable mGetDirectLink = new Runnable() {
		@Override
		public void run() {
			String response = "";
			try {
				response = HttpRequest.get(mItemToDownload._urlDownloadWindow).body();
			}
			catch (HttpRequest.HttpRequestException e) {
				e.printStackTrace();
			}
			String directLink = ParsingUtils.parseDirectDownloadLink(response);
			// Written on the worker thread; the post below hands the item to the UI thread, where
			// onStartDownload reads it.
			mItemToDownload._urlDownloadDirect = directLink;
			mHandler.post(mAfterGetDirectLink);
		}
	};

	// create runnable for posting
	final Runnable mAfterGetDirectLink = new Runnable() {
		// Skipped once the fragment is detached; otherwise closes the dialog, and onStartDownload
		// alerts if no link was parsed.
		public void run() {
			if (getActivity() == null)
				return;

			if (mDialog.isShowing())
				mDialog.dismiss();

			onStartDownload(mItemToDownload);

		}
	};

	/**
	 * AsyncTask form of the same fetch, parse and show flow. It takes the URL as its first
	 * parameter instead of reading mSearchUrl, and it always rewrites the search box.
	 */
	class SearchTask extends AsyncTask<String, Void, SearchList> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mDialog.setMessage("Loading...");

			if (!mDialog.isShowing() && mSearchListResult.mCurrentPage == 1)
				mDialog.show();

		}

		@Override
		protected SearchList doInBackground(String... params) {
			// When cancelled, AsyncTask calls onCancelled instead of onPostExecute, so this null
			// never reaches onPostExecute.
			if (isCancelled())
				return null;

			String url = params[0];
			Log.d(TAG, "SearchTask @url=" + url);
			HttpRequest request = HttpRequest.get(url);
			request.userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64; rv:17.0) Gecko/20100101 Firefox/17.0");
			request.accept("text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			request.acceptEncoding("gzip");
			request.acceptGzipEncoding();
			request.acceptGzipEncoding().uncompress(true);

			String response = request.body();

			return ParsingUtils.parseSearchList(response);

		}

		@Override
		protected void onPostExecute(SearchList result) {
			super.onPostExecute(result);

			String keyword = mEdtSearch.getText().toString().trim();
			mEdtSearch.setText(keyword);
			mEdtSearch.setSelection(keyword.length());

			if (mDialog.isShowing())
				mDialog.dismiss();

			mSearchListResult.cloneResult(result);
			mAdapter.updateAdapter(mSearchListResult.mSongList);

			if (mSearchListResult.mSongList.size() == 0)
				mEmptyView.setVisibility(View.VISIBLE);
			else
				mEmptyView.setVisibility(View.GONE);

			mListView.onLoadMoreComplete(mSearchListResult.mCurrentPage, mSearchListResult.mTotalPage);

			Log.d(TAG, "SearchList: there is " + mSearchListResult.mSongList.size() + " items");
		}

		@Override
		protected void onCancelled() {
			// Steps the page number back by one and reports the pages to the list so its loading
			// footer ends.
			mSearchListResult.mCurrentPage--;
			mListView.onLoadMoreComplete(mSearchListResult.mCurrentPage, mSearchListResult.mTotalPage);
		}
	}

	// Close keyboard
	public void closeKeyboard() {
		// Hides the keyboard for the focused view; any exception, such as there being no focused
		// view, is caught and printed instead of thrown.
		try {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getActivity().getWindow().getCurrentFocus().getWindowToken(), 0);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
