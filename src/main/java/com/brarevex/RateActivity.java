/*
 * Opens the store page for this package through a view intent and finishes at once, so it never
 * shows a screen of its own.
 */
package com.brarevex;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Sends the user to the app's store page.
 */
public class RateActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.URL_GOOGLE_PLAY_WEB_APP_PREFIX + getPackageName())));
		finish();
	}
}
