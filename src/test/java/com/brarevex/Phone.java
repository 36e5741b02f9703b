/*
 * Plays the device around the app under Robolectric. start clears the recording lists, starts the
 * local HTTP server through WebStandIn and mounts the SD card; launch and main then fire the
 * launcher intent. step is the pump everything else relies on: it idles the main looper and takes
 * each service and activity intent the app started. It creates or reuses the matching component
 * and destroys finishing activities. foreground, screen and answer read or act on that state, so
 * callers step after anything that may start an intent or post work.
 */
package com.brarevex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.holoeverywhere.app.AlertDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import web.WebStandIn;

/**
 * The phone's part: web stand-in, SD card, and running the activities and services that the app
 * starts. STARTED keeps every intent started, OUTSIDE those that no component of the app takes. Run
 * alone (-Dtest=Phone -Dlat=.. -Dlng=..), it is the start: it launches the app with that location.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
	/**
	 * Every intent that step took, in order. Tests read it by position.
	 */
	static final List<Intent> STARTED = new ArrayList<>();
	static final List<Intent> OUTSIDE = new ArrayList<>();
	/**
	 * Live activities in start order. The last one is taken as the foreground.
	 */
	static final List<ActivityController<?>> ACTIVITIES = new ArrayList<>();
	/**
	 * Keyed by service class name, so a second start of the same service reuses the created
	 * instance and only delivers another start command.
	 */
	static final Map<String, ServiceController<?>> SERVICES = new HashMap<>();

	@Test
	public void run() throws Exception {
		start();
		launch();
		// Falls back to 40.7, -74.0 when the properties are unset.
		locate(Double.parseDouble(System.getProperty("lat", "40.7")), Double.parseDouble(System.getProperty("lng", "-74.0")));
		// The condition never holds, so this just pumps step for about three seconds to let the
		// app react to the fix.
		waitFor(3000, () -> false);
		System.out.println("\n== screen\n" + screen());
	}

	static void locate(double lat, double lng) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		// The shadow LocationManager passes the fix on to the listeners the app registered.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	static void start() throws Exception {
		// This also resets the proxy properties, which undoes an earlier test's port change such
		// as the offline setting in SearchFragmentTest.
		WebStandIn.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Clears Crouton messages still queued from an earlier test, so screen() does not show
		// them.
		Crouton.cancelAllCroutons();
		STARTED.clear();
		OUTSIDE.clear();
		ACTIVITIES.clear();
		SERVICES.clear();
	}

	/** Starts the manifest's LAUNCHER activity, as the home screen does. */
	static void launch() throws Exception {
		// The intent names only the package and the launcher category, and step resolves it to the
		// launcher activity. NEW_TASK is required because the application context, not an
		// activity, starts it.
		RuntimeEnvironment.getApplication().startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.brarevex").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		step();
	}

	/** Launches the app with the terms accepted, which goes on to the main screen. */
	static MainActivity main() throws Exception {
		// With this default preference set, the splash screen is expected to skip the terms. The
		// second step gives it time to hand over.
		prefs(null).edit().putBoolean("SplashActivity.ToS.accept", true).commit();
		launch();
		step();
		// Casts whatever is in front, so it fails with a ClassCastException if the splash screen
		// has not handed over by now.
		return (MainActivity) foreground();
	}

	/** The app's preferences of that name, or its default ones for null. */
	static SharedPreferences prefs(String name) {
		Context context = ((MyApp) RuntimeEnvironment.getApplication()).getBaseContext();
		// Mode 0 is MODE_PRIVATE.
		return name == null ? PreferenceManager.getDefaultSharedPreferences(context) : context.getSharedPreferences(name, 0);
	}

	static Activity foreground() {
		// Null once no activity is alive, for example after back finished the last one and step
		// destroyed it.
		return ACTIVITIES.isEmpty() ? null : ACTIVITIES.get(ACTIVITIES.size() - 1).get();
	}

	/** Runs the app and the phone until the condition holds or the time is up; tells which. */
	static boolean waitFor(long millis, BooleanSupplier condition) throws Exception {
		// Uses wall-clock time because the app's worker threads and the HTTP server run outside
		// the paused main looper.
		long end = System.currentTimeMillis() + millis;
		// At least one step runs even when millis is 0, and the condition is checked only after
		// each step.
		do {
			step();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	@SuppressWarnings("unchecked")
	static void step() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Runs posted main-thread work first, so that the intents it starts are already queued
		// below.
		shadowOf(Looper.getMainLooper()).idle();
		// Services are drained before activities. Each loop polls until its queue is empty, so
		// starts made while handling one are taken in the same pass.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			STARTED.add(intent);
			ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
			if (info == null) {
				OUTSIDE.add(intent);
				continue;
			}
			ServiceController<?> service = SERVICES.get(info.serviceInfo.name);
			if (service == null) {
				service = Robolectric.buildService((Class<? extends Service>) Class.forName(info.serviceInfo.name)).create();
				SERVICES.put(info.serviceInfo.name, service);
			}
			// The start id is the intent's 1-based position in STARTED, so ids keep growing across
			// a test.
			service.withIntent(intent).startCommand(0, STARTED.size());
		}
		for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null;) {
			STARTED.add(intent);
			ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
			// Activities of other packages count as outside even when something resolves them.
			if (info == null || !info.activityInfo.packageName.equals("com.brarevex")) {
				OUTSIDE.add(intent);
				continue;
			}
			// setup() takes the activity through create, start, resume and visible, so it is on
			// screen at once. Being appended last makes it the foreground.
			ACTIVITIES.add(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(info.activityInfo.name), intent).setup());
		}
		// Iterates over a copy because finished controllers are removed from ACTIVITIES inside the
		// loop.
		for (ActivityController<?> activity : new ArrayList<>(ACTIVITIES)) {
			if (activity.get().isFinishing()) {
				ACTIVITIES.remove(activity);
				// Drives the lifecycle on to destroy, so the activity's teardown code runs.
				activity.pause().stop().destroy();
			}
		}
		// Idles again to run the work that new components or teardown posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a button of the open dialog. */
	static void answer(int button) throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// Steps so that whatever the button started or finished is in place before the caller
		// checks.
		step();
	}

	/** The foreground activity, the visible texts of its window and those of an open dialog. */
	static String screen() {
		// Starts with the activity's toString, which begins with its class name, or "null" when
		// nothing is in front. MainActivityTest matches this prefix.
		StringBuilder text = new StringBuilder(String.valueOf(foreground()));
		if (foreground() != null) {
			texts(foreground().getWindow().getDecorView(), text);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Reads only the latest dialog and only while it shows. Its texts follow a [dialog] marker
		// line.
		if (dialog != null && dialog.isShowing()) {
			texts(dialog.getWindow().getDecorView(), text.append("\n[dialog]"));
		}
		return text.toString();
	}

	private static void texts(View view, StringBuilder text) {
		// Only shown, non-empty text views count. Each goes on its own line, indented by two
		// spaces, and SplashActivityTest matches that layout exactly.
		if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
			text.append("\n  ").append(((TextView) view).getText());
		}
		// Titles come from the adapter, so pages that are not laid out still appear. Three pages
		// give "tabs: Search | Downloads | Library".
		if (view instanceof ViewPager && ((ViewPager) view).getAdapter() != null) {
			for (int i = 0; i < ((ViewPager) view).getAdapter().getCount(); i++) {
				text.append(i == 0 ? "\n  tabs: " : " | ").append(((ViewPager) view).getAdapter().getPageTitle(i));
			}
		}
		// The instanceof check in the condition ends the recursion at plain views.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts(((ViewGroup) view).getChildAt(i), text);
		}
	}
}
