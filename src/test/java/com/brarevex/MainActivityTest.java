/*
 * Robolectric tests of the main screen, all driven through Phone. Each test starts from the reset
 * state of Phone.start and opens the main screen with the terms accepted. It then acts on that
 * screen and checks its text, the intents recorded in Phone.STARTED and Phone.OUTSIDE, and which
 * activity is in front. Indices into STARTED follow the order in which launch starts services and
 * activities, so adding a start on that path shifts them.
 */
package com.brarevex;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.yyxu.download.utils.StorageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The expected store link is the app's package after the prefix MainActivity uses. Both the
	 * share text and the rate dialog are checked against it.
	 */
	private static final String STORE_PAGE = MainActivity.URL_GOOGLE_PLAY_WEB_APP_PREFIX + "com.brarevex";

	@Before
	public void setUp() throws Exception {
		// Phone keeps its recorded intents and activities in static lists, so every test clears
		// them first.
		Phone.start();
	}

	@Test
	public void sdCardMustBePresentAndWritable() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Phone.main();
		assertTrue(Phone.screen().contains("SD Card is not present!"));
		// Resets between the two launches, so the second screen and STARTED hold only the
		// read-only case.
		Phone.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		Phone.main();
		assertTrue(Phone.screen().contains("Cannot write SD Card"));
		assertFalse(Phone.screen().contains("tabs:") || Phone.STARTED.toString().contains("IDownloadService"));
	}

	@Test
	public void mainScreenShowsTabsAndBackStopsEverything() throws Exception {
		MainActivity main = Phone.main();
		assertTrue(Phone.screen().contains("tabs: Search | Downloads | Library"));
		assertFalse(Phone.screen().contains("[dialog]"));
		assertTrue(main.getFragment(0) instanceof SearchFragment);
		assertTrue(StorageUtils.getDownloadDir().isDirectory());
		assertEquals(2, Phone.STARTED.get(2).getIntExtra("type", -1));

		// Back, then a step, lets Phone run whatever the app starts on exit and destroy the
		// finishing activity. After that STARTED holds the fourth and fifth intents, and
		// foreground() is null.
		main.onBackPressed();
		Phone.step();
		assertEquals(7, Phone.STARTED.get(3).getIntExtra("type", -1));
		assertEquals(1, Phone.STARTED.get(4).getIntExtra("PlayerService.action", -1));
		assertEquals("com.brarevex", Phone.STARTED.get(4).getComponent().getPackageName());
		assertEquals(null, Phone.foreground());
	}

	@Test
	public void actionBarSharesAndShowsAbout() throws Exception {
		MainActivity main = Phone.main();
		// A bare MenuBuilder with no action bar lets the items of onCreateOptionsMenu be counted
		// and found by id.
		MenuBuilder menu = new MenuBuilder(main);
		main.onCreateOptionsMenu(menu);
		assertEquals(2, menu.size());

		// Step resolves the chooser intent to no component of this package, so it is recorded in
		// OUTSIDE rather than started.
		main.onOptionsItemSelected(menu.findItem(android.R.id.button1));
		Phone.step();
		Intent chooser = Phone.OUTSIDE.get(0);
		assertEquals(main.getString(R.string.pau_about_app_action_share), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", share.getType());
		assertEquals("Mp3 Downloader", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(main.getString(R.string.pau_about_app_share_content, "Mp3 Downloader", STORE_PAGE), share.getStringExtra(Intent.EXTRA_TEXT));

		main.onOptionsItemSelected(menu.findItem(android.R.id.button2));
		Phone.step();
		assertTrue(Phone.screen().startsWith("com.brarevex.About") && Phone.screen().contains("Mp3 Downloader 1.0"));
	}

	/**
	 * Both counters go into the apprater preferences. The 24L factor makes the product a long, so
	 * 4 days gives 345,600,000 ms before now without int overflow.
	 */
	private static void usedFor(int launches, int days) {
		Phone.prefs("apprater").edit().putInt("launch_count", launches)
				.putLong("first_launch", System.currentTimeMillis() - days * 24L * 3600 * 1000).commit();
	}

	@Test
	public void rateDialogAfterEnoughUseOpensStorePage() throws Exception {
		usedFor(AppRater.LAUNCHES_UNTIL_PROMPT - 1, 4);
		MainActivity main = Phone.main();
		Phone.answer(DialogInterface.BUTTON_NEUTRAL);
		assertFalse(AppRater.canRateApp(main));
		// Only these two counters are rewritten. The dialog below is opened directly, so
		// canRateApp is not consulted for it.
		usedFor(AppRater.LAUNCHES_UNTIL_PROMPT, 2);
		assertFalse(AppRater.canRateApp(main));

		usedFor(AppRater.LAUNCHES_UNTIL_PROMPT, 4);
		AppRater.showAppRaterDialog(main);
		Phone.answer(DialogInterface.BUTTON_POSITIVE);
		// The rate screen is the fourth intent started. The store page it opens belongs to no
		// component of the app, so it lands in OUTSIDE while MainActivity stays in front.
		assertEquals(RateActivity.class.getName(), Phone.STARTED.get(3).getComponent().getClassName());
		assertEquals(STORE_PAGE, Phone.OUTSIDE.get(0).getDataString());
		assertTrue(Phone.foreground() instanceof MainActivity);
		assertFalse(AppRater.canRateApp(main));
	}
}
