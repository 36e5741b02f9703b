/*
 * Builds its whole screen in code as one padded TextView showing the app name, the installed
 * version and the about text.
 */
package com.brarevex;

import android.content.pm.PackageManager;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

import org.holoeverywhere.widget.TextView;

/**
 * About screen: the app's name, its version and what it does.
 */
public class About extends SherlockActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String version = "";
		// When the package lookup fails, the version stays empty, so the text shows the name
		// followed by a bare space.
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TextView text = new TextView(this);
		text.setPadding(24, 24, 24, 24);
		text.setText(getString(R.string.app_name) + " " + version + "\n\n" + getString(R.string.about_text));
		setContentView(text);
	}
}
