/*
 * Keeps a launch count, the first launch time and an opt-out flag in private preferences. enterApp
 * records each launch, canRateApp decides from those three values whether to prompt, and
 * showAppRaterDialog asks the user and updates them from the answer.
 */
package com.brarevex;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import org.holoeverywhere.app.AlertDialog;

/**
 * Asks for a rating once the app was launched often enough over enough days.
 */
public class AppRater {
	private static final String PREFS = "apprater";
	private static final String KEY_LAUNCHES = "launch_count";
	private static final String KEY_FIRST_LAUNCH = "first_launch";
	private static final String KEY_DONT_SHOW = "dont_show_again";
	static final int LAUNCHES_UNTIL_PROMPT = 7;
	static final long DAYS_UNTIL_PROMPT = 3;

	public static void enterApp(Context context) {
		SharedPreferences prefs = getPrefs(context);
		SharedPreferences.Editor editor = prefs.edit().putInt(KEY_LAUNCHES, prefs.getInt(KEY_LAUNCHES, 0) + 1);
		// The first launch time is written once, on the first call, and never reset, so the day
		// rule always counts from the very first launch.
		if (prefs.getLong(KEY_FIRST_LAUNCH, 0) == 0) {
			editor.putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis());
		}
		editor.commit();
	}

	public static boolean canRateApp(Context context) {
		SharedPreferences prefs = getPrefs(context);
		// DAYS_UNTIL_PROMPT is a long, so 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms is computed in
		// long arithmetic; a prompt needs 7 or more launches and that much time since the first
		// launch.
		return !prefs.getBoolean(KEY_DONT_SHOW, false) && prefs.getInt(KEY_LAUNCHES, 0) >= LAUNCHES_UNTIL_PROMPT
				&& System.currentTimeMillis() >= prefs.getLong(KEY_FIRST_LAUNCH, 0) + DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000;
	}

	public static void showAppRaterDialog(final MainActivity activity) {
		final SharedPreferences prefs = getPrefs(activity);
		new AlertDialog.Builder(activity).setTitle(R.string.app_name)
				.setMessage("Do you like this app? Please rate it.")
				.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						prefs.edit().putBoolean(KEY_DONT_SHOW, true).commit();
						activity.showRateApp();
					}
				}).setNeutralButton("Later", new DialogInterface.OnClickListener() {
					// Only the count is reset, not the first launch time, so the day rule is
					// already met and the next prompt waits on launches alone.
					public void onClick(DialogInterface dialog, int id) {
						// asks again after as many launches more
						prefs.edit().putInt(KEY_LAUNCHES, 0).commit();
					}
				}).setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						prefs.edit().putBoolean(KEY_DONT_SHOW, true).commit();
					}
				}).show();
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
