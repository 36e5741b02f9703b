/*
 * Keeps the latest fix from the first enabled non-passive provider and broadcasts the settings'
 * action on each; prepare() must come first.
 */
package com.novoda.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.novoda.location.exception.NoProviderAvailable;

import java.util.List;

/**
 * Replacement for the novoda location library (not served on Maven Central), over Android's
 * LocationManager: keeps the latest fix and broadcasts the settings' action for each one.
 */
public class Locator implements LocationListener {
	private Context mContext;
	private LocatorSettings mSettings;
	private Location mLocation;

	public void prepare(Context context, LocatorSettings settings) {
		mContext = context;
		mSettings = settings;
	}

	public Location getLocation() {
		return mLocation;
	}

	public void startLocationUpdates() throws NoProviderAvailable {
		List<String> providers = getManager().getProviders(true);
		providers.remove(LocationManager.PASSIVE_PROVIDER);
		if (providers.isEmpty()) {
			throw new NoProviderAvailable();
		}
		getManager().requestLocationUpdates(providers.get(0), mSettings.mUpdatesInterval, mSettings.mUpdatesDistance, this);
	}

	public void stopLocationUpdates() {
		getManager().removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		mLocation = location;
		mContext.sendBroadcast(new Intent(mSettings.mUpdateAction).setPackage(mSettings.mPackageName));
	}

	private LocationManager getManager() {
		return (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	}
}
