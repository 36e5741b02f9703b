/*
 * Tests the splash screen's location check. Each test launches the app, feeds a fix through
 * Phone.locate, and lets the local geocoder decide the country. That geocoder names the USA or
 * France only inside fixed latitude and longitude boxes, and returns no result anywhere else. The
 * tests expect a fix in the USA, or one with no address, to show the terms dialog, and a fix in
 * France to go straight to MainActivity. Either outcome is stored in the default preferences.
 */
package com.brarevex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
	/**
	 * Shadow of the application's LocationManager, used to switch providers off and to inspect
	 * location requests.
	 */
	private final ShadowLocationManager location = shadowOf(
			(LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));

	@Before
	public void setUp() throws Exception {
		Phone.start();
	}

	/** Launches the app, gives it a fix and tells whether the terms show. */
	private boolean termsShownAt(double lat, double lng) throws Exception {
		Phone.launch();
		Phone.locate(lat, lng);
		// Waits for either outcome, so the caller tells them apart with foreground(). The dialog
		// text is matched against the line layout of screen().
		return Phone.waitFor(5000, () -> Phone.screen().contains("[dialog]\n  Mp3 Downloader\n  Download only")
				|| Phone.foreground() instanceof MainActivity);
	}

	@Test
	public void userInUsaAcceptsTermsAndReachesMainScreen() throws Exception {
		assertTrue(termsShownAt(40.7, -74.0));
		assertTrue(Phone.foreground() instanceof SplashActivity);
		Phone.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Phone.waitFor(5000, () -> Phone.foreground() instanceof MainActivity));
		assertTrue(Phone.prefs(null).getBoolean("SplashActivity.ToS.accept", false));

		// A fresh launch after acceptance reaches MainActivity with one extra step and no fix.
		Phone.start();
		Phone.launch();
		Phone.step();
		assertTrue(Phone.foreground() instanceof MainActivity);
	}

	@Test
	public void userElsewhereGoesStraightToMainScreen() throws Exception {
		// 48.85, 2.35 lies inside France's box, so the only stored value is the USA flag, set to
		// false.
		assertTrue(termsShownAt(48.85, 2.35) && Phone.foreground() instanceof MainActivity);
		assertEquals("{SplashActivity.in.USA=false}", Phone.prefs(null).getAll().toString());
	}

	@Test
	public void noAddressCountsAsUsaAndDeclineCloses() throws Exception {
		// 0, -30 lies in neither box, so the geocoder returns ZERO_RESULTS, which is expected to
		// count as the USA.
		assertTrue(termsShownAt(0, -30) && Phone.foreground() instanceof SplashActivity);
		Phone.answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(null, Phone.foreground());
		// TreeMap sorts the keys, so the string does not depend on the map's order.
		assertEquals("{SplashActivity.ToS.accept=false, SplashActivity.in.USA=true}", new TreeMap<>(Phone.prefs(null).getAll()).toString());

		// stored as in the USA: the terms come at once, with no location asked
		Phone.start();
		Phone.launch();
		// Only launch's own step has run, so the dialog must show before any GPS request is made.
		assertTrue(ShadowDialog.getLatestDialog().isShowing() && location.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
	}

	@Test
	public void noProviderIsTold() throws Exception {
		// With both off, Locator.startLocationUpdates finds no provider except the passive one,
		// which it drops, and throws NoProviderAvailable.
		location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		assertTrue(termsShownAt(48.85, 2.35) && Phone.foreground() instanceof SplashActivity);
		assertEquals("No provider available", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void oneLookupThatRotationDrops() throws Exception {
		List<Runnable> lookups = new ArrayList<>();
		// AsyncTasks are collected here instead of run, so the lookups can be counted and run by
		// hand after the rotation.
		ShadowPausedAsyncTask.overrideExecutor(lookups::add);
		Phone.launch();
		Phone.locate(48.85, 2.35);
		// A second update broadcast for the same fix, which must not start another lookup.
		Phone.foreground().sendBroadcast(new Intent(MyApp.LOCATION_UPDATE_ACTION));
		Phone.step();
		// Recreates the splash activity while its lookup is still queued, so the lookup's result
		// runs against the old instance.
		Phone.ACTIVITIES.get(0).recreate();
		lookups.forEach(Runnable::run);
		Phone.step();
		// One lookup and one live activity, and the recreated screen still shows its loading text,
		// so the old result did not move it on.
		assertTrue(lookups.size() == 1 && Phone.ACTIVITIES.size() == 1 && Phone.screen().endsWith("Loading..."));
	}
}
