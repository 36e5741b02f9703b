/*
 * Decides at launch whether the terms dialog must appear before MainActivity opens. A stored
 * acceptance goes straight to MainActivity, and a stored in-USA flag shows the dialog at once.
 * Otherwise a loading dialog waits for a location broadcast, GetCountry reverse-geocodes the
 * location to an address, and onCountryResult picks the path and stores the flag. The receiver and
 * location updates are active only between onResume and onPause, and a running lookup is cancelled
 * in onDestroy.
 */
package com.brarevex;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.github.kevinsawicki.http.HttpRequest;
import com.novoda.location.Locator;
import com.novoda.location.exception.NoProviderAvailable;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ProgressDialog;
import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivity extends SherlockActivity {
	private static final String TAG = SplashActivity.class.getSimpleName();
	/**
	 * Both keys are prefixed with TAG, the class's simple name, so they stay distinct within the
	 * default shared preferences.
	 */
	private static final String KEY_HAS_ACCEPT_TOS = TAG + ".ToS.accept";
	private static final String KEY_IS_IN_USA = TAG + ".in.USA";
	/**
	 * Used when no address comes back, so a failed lookup leads to the terms dialog.
	 */
	private static final boolean DEFAULT_USER_LOCATION_IN_USA = true;

	private AlertDialog mDlgTos;
	private ProgressDialog mDlgLoading;
	private SharedPreferences prefs;
	/**
	 * Assigned only on the lookup path; onResume and onPause skip it while it is null.
	 */
	private Locator locator;

	/**
	 * Cancelled in onDestroy if a lookup has started.
	 */
	private GetCountry mGetCountry;

	/**
	 * The first location broadcast that carries a location starts the one country lookup. A null
	 * location just waits for the next one.
	 */
	public BroadcastReceiver freshLocationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mGetCountry != null)
				return;
			Location curLocation = locator.getLocation();
			if (curLocation != null) {
				Log.d(TAG, curLocation.toString());
				mGetCountry = new GetCountry();
				mGetCountry.execute(curLocation.getLatitude(), curLocation.getLongitude());
			}
			else {
				// wait for the next location update
				Log.d(TAG, "curLocation is NULL");
			}
		}
	};

	class GetCountry extends AsyncTask<Double, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Double... params) {
			if (isCancelled())
				return null;

			double lat = params[0];
			double lng = params[1];
			// Coordinates go in as Java's default double text, e.g. 40.7 and -74.0 give
			// latlng=40.7,-74.0.
			String url = "http://maps.googleapis.com/maps/api/geocode/json?latlng=" + lat + "," + lng + "&sensor=false";
			Log.d(TAG, "GetCountry @url=" + url);

			JSONObject json = null;
			String ret = "";
			// Takes the formatted_address of the first result; any exception, from the network or
			// the JSON, is caught and leaves ret empty, which onCountryResult treats as no
			// address.
			try {
				HttpRequest request = HttpRequest.get(url);
				String response = request.body();
				json = new JSONObject(response);
				JSONArray results = json.getJSONArray("results");
				if (results.length() > 0) {
					JSONObject address = results.getJSONObject(0);
					if (address != null && address.has("formatted_address")) {
						ret = address.getString("formatted_address");
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			return ret;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.d(TAG, "onPostExecute: @addr=" + result);
			// onPostExecute runs on the UI thread, so onCountryResult may show dialogs and start
			// activities.
			onCountryResult(result);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A blank view serves as content; all visible UI comes from the dialogs.
		View view = new View(this);
		setContentView(view);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (hasAcceptToS()) {
			startMainActivity();
		}
		else {
			// show Dialog TOS;
			mDlgTos = createDialogTermOfService();

			if (isUserInUSA()) {
				// we already check this user. He IS in USA
				mDlgTos.show();
			}
			else {

				// Location updates start in onResume, which runs after onCreate has set locator.
				MyApp app = (MyApp) getApplication();
				locator = app.getLocator();

				mDlgLoading = createDialogProgress();
				mDlgLoading.show();
			}

		}
	}
	
	@Override
	public void onResume() {
        super.onResume();

        IntentFilter f = new IntentFilter();
        f.addAction(MyApp.LOCATION_UPDATE_ACTION);
        // Registered on each resume and unregistered in onPause, so broadcasts arrive only while
        // the activity is in front.
        registerReceiver(freshLocationReceiver, f);

        if (locator != null) {
            try {
                locator.startLocationUpdates();
            }
            catch (NoProviderAvailable e) {
                Toast.makeText(this, "No provider available", Toast.LENGTH_LONG).show();
                // With no provider, an empty address is passed on and handled as no address found.
                onCountryResult("");
            }
        }
    }

    @Override
    public void onPause() {
        unregisterReceiver(freshLocationReceiver);
        if (locator != null) {
            locator.stopLocationUpdates();
        }
        super.onPause();
    }

	@Override
	protected void onDestroy() {
		if (mGetCountry != null)
			mGetCountry.cancel(true);
		super.onDestroy();
	}

	/**
	 * Closes the loading dialog and treats the user as in the USA when the lowercased address ends
	 * in "usa" or is empty. Then it shows the terms or opens MainActivity and stores the decision;
	 * e.g. "New York, NY, USA" gives true and an address ending in "Canada" gives false.
	 */
	@SuppressLint("DefaultLocale")
	private void onCountryResult(String addr) {
		if (mDlgLoading.isShowing())
			mDlgLoading.cancel();

		boolean inUSA = false;
		if (TextUtils.isEmpty(addr)) {
			// no address found: let user continue as if in USA
			inUSA = DEFAULT_USER_LOCATION_IN_USA;
		}
		else {
			if (addr.toLowerCase().endsWith("usa")) {
				inUSA = true; // yes
			}
			else {
				inUSA = false;
			}

		}

		// Only the in-USA path needs the terms. Other users open MainActivity without any stored
		// acceptance, so the lookup runs again on their next launch.
		if (inUSA) {
			mDlgTos.show(); // user accept or not THEN Go to next page
		}
		else {
			startMainActivity(); // go straigt to next page
		}

		// Store this value for future checking
		setUserInUSA(inUSA);
	}

	// HELPER
	private ProgressDialog createDialogProgress() {
		ProgressDialog dlgLoading = new ProgressDialog(this);
		dlgLoading.setMessage(getResources().getString(R.string.str_loading));
		// Not cancelable, so it stays until onCountryResult cancels it.
		dlgLoading.setCancelable(false);
		return dlgLoading;

	}

	/**
	 * Non-cancelable dialog: Accept stores true and opens MainActivity, Decline stores false and
	 * closes this activity.
	 */
	private AlertDialog createDialogTermOfService() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.app_name);
		alertDialogBuilder.setIcon(R.drawable.ic_info).setMessage(R.string.text_content_dialog).setCancelable(false)
				.setPositiveButton(R.string.action_accept, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						onDialogTermOfServiceAccept();
						startMainActivity();
					}
				})
				.setNegativeButton(R.string.action_decline, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						onDialogTermOfServiceDecline();
					}
				});

		return alertDialogBuilder.create();
	}

	private void onDialogTermOfServiceDecline() {
		// commit writes synchronously, so the flag is stored before the activity finishes.
		prefs.edit().putBoolean(KEY_HAS_ACCEPT_TOS, false).commit();
		finish();
	}

	private void onDialogTermOfServiceAccept() {
		prefs.edit().putBoolean(KEY_HAS_ACCEPT_TOS, true).commit();
	}

	private boolean hasAcceptToS() {
		return prefs.getBoolean(KEY_HAS_ACCEPT_TOS, false);
	}

	private boolean isUserInUSA() {
		// Defaults to false, so with no stored flag the location lookup runs.
		return prefs.getBoolean(KEY_IS_IN_USA, false);
	}

	private void setUserInUSA(boolean isUSA) {
		prefs.edit().putBoolean(KEY_IS_IN_USA, isUSA).commit();
	}

	private void startMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		// Finishing removes the splash screen, so going back from MainActivity does not return
		// here.
		finish();
	}
}
