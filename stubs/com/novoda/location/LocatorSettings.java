package com.novoda.location;

/**
 * Replacement for the novoda location library (not served on Maven Central): what Locator asks
 * for and the broadcast it sends on each fix.
 */
public class LocatorSettings {
	final String mPackageName;
	final String mUpdateAction;
	long mUpdatesInterval;
	float mUpdatesDistance;

	public LocatorSettings(String packageName, String updateAction) {
		mPackageName = packageName;
		mUpdateAction = updateAction;
	}

	public void setUpdatesInterval(long interval) {
		mUpdatesInterval = interval;
	}

	public void setUpdatesDistance(float distance) {
		mUpdatesDistance = distance;
	}
}
