/*
 * Configures a location locator when the application is created and exposes it. Its settings name
 * the package and the refresh broadcast action, with an update interval of 6000000 and a distance
 * of 50.
 */
package com.brarevex;

import com.novoda.location.Locator;
import com.novoda.location.LocatorFactory;
import com.novoda.location.LocatorSettings;

import org.holoeverywhere.app.Application;

public class MyApp extends Application {

	public static final String PACKAGE_NAME = "com.brarevex";

	public static final String LOCATION_UPDATE_ACTION = PACKAGE_NAME + ".action.ACTION_FRESH_LOCATION";

	/**
	 * Static, so getLocator returns the instance prepared in onCreate.
	 */
	private static Locator locator;

	@Override
	public void onCreate() {
		super.onCreate();

		
        LocatorSettings ls = new LocatorSettings(PACKAGE_NAME, LOCATION_UPDATE_ACTION);
        ls.setUpdatesInterval(6000000);
        ls.setUpdatesDistance(50);
		locator = LocatorFactory.getInstance();
		locator.prepare(getApplicationContext(), ls);
	}
	
	public Locator getLocator() {
		return locator;
	}

}
