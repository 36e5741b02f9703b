/*
 * Hosts a pager of search, downloads and library fragments and connects them to a download service
 * and a player service. If external storage is present and writable, onCreate creates the download
 * directory, builds the pager, starts the download service and registers a receiver for its
 * broadcasts. Download events go to the fragment at page 1, and completions also go to page 2.
 * Playback results return through a ResultReceiver and go to page 2. Fragments are always found by
 * position through the adapter, so code throughout relies on the page order.
 */
package com.brarevex;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.cOoNkCqXw.anhYjsorr71313.Airpush;
import com.mp3downloader.data.DbManager;
import com.mp3downloader.player.PlayerService;
import com.viewpagerindicator.TitlePageIndicator;
import com.yyxu.download.services.SongItem;
import com.yyxu.download.utils.StorageUtils;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.IOException;

import org.holoeverywhere.app.AlertDialog;

public class MainActivity extends SherlockFragmentActivity implements SearchFragment.OnSearchChangeListener,
DownloadsFragment.OnDownloadsChangeListener, LibraryFragment.OnLibraryChangeListener {
	private static final String TAG = MainActivity.class.getSimpleName();

	private ViewPager mPager;

	private TitlePageIndicator mIndicator;

	/**
	 * Static and filled in setupViewPagerContent; the adapter's page count and titles both read
	 * it, so it must be loaded before the adapter is attached.
	 */
	private static String[] TAB_NAMES;

	private ContentPagerAdapter mAdapter;

	private DownloadServiceReceiver mReceiver;

	public static int REQUEST_CODE = 1;

	public static final String URL_GOOGLE_PLAY_WEB_APP_PREFIX = "https://play.google.com/store/apps/details?id=";

	public int n = 0;

	int state;
	/**
	 * The previously selected page, compared in onPageSelected to detect leaving the search page.
	 */
	private int mCurrentPage = 0;
	PendingIntent pintent;
	Intent intent;
	AlertDialog alert;
	Airpush airpush;

	public void showRateApp() {
		Intent i = new Intent(MainActivity.this, RateActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	/**
	 * Each call builds a new receiver whose Handler is bound to the calling thread's looper, so
	 * results arrive on that thread; here it is called from onBackPressed on the main thread.
	 */
	public PlayerServiceReceiver getPlayerServiceReceiver() {
		return new PlayerServiceReceiver(new Handler());
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);


		// The launch is recorded before asking whether the rating dialog may be shown.
		AppRater.enterApp(this);
		if (AppRater.canRateApp(this)) {
			AppRater.showAppRaterDialog(this);
		}

		// 1. before doing anything, check sdcard if available
		if (!StorageUtils.isSDCardPresent()) {
			Crouton.makeText(this, "SD Card is not present!", Style.ALERT)
			.show();
		} else if (!StorageUtils.isSdCardWrittenable()) { // check sdcard
			// permission
			// avariable
			Crouton.makeText(this, "Cannot write SD Card", Style.ALERT).show();
		} else {
			// 2. create download dir
			try {
				// A failure to create the directory is only printed, and setup continues.
				StorageUtils.mkdir();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// On either storage-failure path the pager, adapter and receiver are never created.
			setupViewPagerContent();

			// start the download service immediately.
			Intent i = new Intent("com.yyxu.download.services.IDownloadService").setPackage(getPackageName());
			i.putExtra("type", 2);

			this.startService(i);

			// register receiver for download service
			mReceiver = new DownloadServiceReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.yyxu.download.activities.DownloadService");
			// Only broadcasts from senders holding this permission are delivered; onDestroy
			// unregisters the receiver.
			this.registerReceiver(mReceiver, filter, "com.brarevex.permission.DOWNLOAD", null);
		}
	}

	@Override
	public void onBackPressed() {
		// stop all downloads.
		Intent i = new Intent("com.yyxu.download.services.IDownloadService").setPackage(getPackageName());
		i.putExtra("type", 7);
		startService(i);

		// stop all playback
		i = new Intent(this, PlayerService.class);
		// A fresh result receiver goes with the request so the player service can report the stop
		// back to the library page.
		i.putExtra("PlayerService.action", 1);
		i.putExtra("PlayerService.receiver", getPlayerServiceReceiver());
		startService(i);

		// Both service requests are sent before the default back handling finishes the activity.
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// the receiver is only registered when the SD card was usable
		if (mReceiver != null) {
			this.unregisterReceiver(mReceiver);
		}
		super.onDestroy();
	}

	public void onDownload(View view) {
	}

	private void setupViewPagerContent() {
		TAB_NAMES = getResources().getStringArray(R.array.tab_name);

		mPager = (ViewPager) findViewById(R.id.pager);
		mIndicator = (TitlePageIndicator) findViewById(R.id.indicator);
		// A limit of 3 keeps pages up to three positions from the current one alive, so broadcasts
		// and playback results can update pages that are not visible.
		mPager.setOffscreenPageLimit(3);
		mAdapter = new ContentPagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mAdapter);

		mIndicator.setViewPager(mPager);
		mIndicator
		.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int index) {

				// Only a move away from page 0 (for example 0 to 2) closes the search keyboard; a
				// move from 1 to 2 does nothing.
				if (mCurrentPage == 0 && index != 0) {
					SearchFragment fragSearch = (SearchFragment) getFragment(0);
					if (fragSearch != null) {
						fragSearch.closeKeyboard();
					}
				}
				mCurrentPage = index;

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int scrollState) {

			}
		});
	}

	public IBaseFragment getFragment(int position) {
		// FragmentStatePagerAdapter returns the fragment it already holds for the position and
		// otherwise creates one through getItem, so callers reach the live fragment rather than a
		// fresh copy; callers cast the result to the concrete type that page holds.
		return (IBaseFragment) mAdapter.instantiateItem(mPager, position);
	}

	/**
	 * Create options command handling.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The platform ids button1 and button2 act as item ids and are matched in
		// onOptionsItemSelected.
		menu.add(0, android.R.id.button1, 1, R.string.action_share)
		.setIcon(R.drawable.ic_share)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		menu.add(0, android.R.id.button2, 2, R.string.action_about)
		.setIcon(R.drawable.ic_info)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true; any other id is passed to the superclass.
		boolean ret = true;
		switch (item.getItemId()) {
		case android.R.id.button1:
			shareThisApp(this);
			break;
		case android.R.id.button2:
		{

			Intent i = new Intent(MainActivity.this, About.class);
			startActivityForResult(i, REQUEST_CODE);

		}

		break;
		case android.R.id.home:
			this.finish();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

	/**
	 * help fun : share this app with friends.
	 */
	public static void shareThisApp(Context context) {
		String title = "Mp3 Downloader";
		String location = "com.brarevex";
		// Appends the package to the store prefix, giving the app's store page URL.
		String urlLocation = URL_GOOGLE_PLAY_WEB_APP_PREFIX + location;
		String description = context.getResources().getString(
				R.string.pau_about_app_share_content);

		// The resource string is used as a format string, receiving the title and then the URL as
		// its two arguments.
		description = String.format(description, title, urlLocation);

		Intent intent = new Intent(Intent.ACTION_SEND);

		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, description);
		context.startActivity(Intent.createChooser(intent, context
				.getResources().getString(R.string.pau_about_app_action_share)));
	}

	/**
	 * Adapter manage with search/downloads/library fragments
	 */
	public class ContentPagerAdapter extends FragmentStatePagerAdapter {
		public ContentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Log.d(TAG, "get Fragment " + position + " @title="
					+ this.getPageTitle(position));
			Fragment fragment = null;

			// Position 0 gives search, 1 gives downloads, and every other position gives library;
			// each fragment receives its position.
			if (position == 0)
				fragment = SearchFragment.newInstance(position);
			else if (position == 1)
				fragment = DownloadsFragment.newInstance(position);
			else
				fragment = LibraryFragment.newInstance(position);
			return fragment;
		}

		@Override
		public int getCount() {
			return TAB_NAMES.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return TAB_NAMES[position];
		}
	}

	public class DownloadServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			handleIntent(intent);
		}

		private void handleIntent(Intent intent) {
			// Null intents and intents with other actions are ignored.
			if (intent == null
					|| !intent.getAction().equals(
							"com.yyxu.download.activities.DownloadService")) {
				return;
			}
			// If the downloads page is unavailable, the event is dropped.
			DownloadsFragment fragment = (DownloadsFragment) getFragment(1);
			if (fragment == null) {
				return;
			}
			// A missing type yields -1, which matches no case, so the intent is ignored.
			int type = intent.getIntExtra("type", -1);
			SongItem item = intent.getParcelableExtra("item");
			int progress = 0;
			// Stays empty when the broadcast carries no item.
			String urlDownloadDirect = "";
			if (item != null) {
				urlDownloadDirect = item._urlDownloadDirect;
			}
			switch (type) {
			case 0: // download progress
				// The progress extra is sent as a long and narrowed to int.
				progress = (int) intent.getLongExtra("process_progress", 0);
				if (progress % 30 == -1) {
					Log.d(TAG, "Download PROCESS: " + progress + "% > "
							+ item._name + " : " + item._singer + " / "
							+ item._album);
				}
				// Progress updates only reach the UI; unlike the error and completion cases, they
				// are not written to the database.
				item._progress = progress;
				fragment.updateSongItem(item);
				break;

			case 9: // download error
				Log.d(TAG, "Download ERROR: " + item._name + " : "
						+ item._singer + " / " + item._album);
				// -1 marks a failed download; it is saved and shown.
				item._progress = -1;
				DbManager.getInstance(MainActivity.this).updateItemProgresss(
						item);
				fragment.updateSongItem(item);
				break;
			case 1: // download complete
				Log.e(TAG, "Download COMPLETE: 100% > " + item._name
						+ " : " + item._singer + " / " + item._album);
				// Completion stores 100, saves it, refreshes the downloads page, then tells the
				// library page about the new file.
				item._progress = 100;
				DbManager.getInstance(MainActivity.this).updateItemProgresss(
						item);
				fragment.updateSongItem(item);
				LibraryFragment fragLibrary = (LibraryFragment) getFragment(2);
				if (fragLibrary != null) {
					fragLibrary.onNewDownloadFinish(item);
				}
				break;

			case 10: // already downloaded
				// Pending croutons are cleared first so this message shows at once instead of
				// queueing.
				Crouton.clearCroutonsForActivity(MainActivity.this);
				Crouton.makeText(MainActivity.this, "\"" + item._name
						+ "\" is already downloaded", Style.CONFIRM).show();
				break;

			case 6: // download added
				boolean isPaused = intent.getBooleanExtra("is_paused", false);
				// The add event is logged only when the item has a direct download URL.
				if (!TextUtils.isEmpty(urlDownloadDirect)) {
					Log.e(TAG, "Download ADD: " + item._name + " @pause:"
							+ isPaused + " : " + item._singer + " / "
							+ item._album + "\n" + "Url="
							+ item._urlDownloadDirect);
				}
				break;
			}

		}

	}

	// for callback play handling
	public class PlayerServiceReceiver extends ResultReceiver {
		public PlayerServiceReceiver(Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);
			Log.d(TAG, "PlayerServiceReceiver: @resultCode=" + resultCode);
			// Only result code 1985 is handled; every other code is just logged.
			if (resultCode == 1985) {
				// get fragment
				LibraryFragment fragLibrary = (LibraryFragment) getFragment(2);
				if (fragLibrary != null) {
					SongItem item = resultData
							.getParcelable("PlayerService.SongItem");
					if (item != null) {
						// The list position defaults to 0 when absent.
						int curPos = resultData.getInt(
								"PlayerService.pos_in_list", 0);
						int playResult = resultData.getInt(
								"PlayerService.result", 0);
						// The four handled result values map to stop, play, error and progress, as
						// the log labels show; any other value is ignored.
						if (playResult == 2) {
							Log.d(TAG, "PlayerServiceReceiver: RESULT_STOP");
							fragLibrary.onStopPlay(item, curPos);
						} else if (playResult == 0) {
							Log.d(TAG, "PlayerServiceReceiver: RESULT_PLAY");
							fragLibrary.onStartPlay(item, curPos);
						} else if (playResult == 1) {
							Log.e(TAG, "PlayerServiceReceiver: RESULT_ERROR");
							fragLibrary.onPlayError(item, curPos);
						} else if (playResult == 3) {
							// Only the progress result reads this extra, defaulting to 0.
							int progress = resultData
									.getInt("PlayerService.result.progress",
											0);
							Log.d(TAG,
									"PlayerServiceReceiver: RESULT_PLAY_PROGRESS="
											+ progress);
							fragLibrary.updateSongProgress(progress);
						}

					}
				}
			}

		}
	}

	@Override
	public void onSearchChange() {

	}

	@Override
	public void onDownloadsChange() {

	}

	@Override
	public void onNewSongDownload(SongItem item) {
		// insert item into download db
		DbManager.getInstance(this).insertOrReplaceItem(item);
		// update download fragment ui
		DownloadsFragment fragDownloads = (DownloadsFragment) getFragment(1);
		if (fragDownloads != null) {
			fragDownloads.addNewDownloadItem(item);
		}

	}

	@Override
	public void onLibraryChange() {

	}

}
