/*
 * Helps with push registration. It checks that Play services are available and may show the dialog
 * to resolve the problem, and it stores and reads the registration id in ClockitPreferences under
 * PROPERTY_REG_ID.
 */
package com.alrezo.utility;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GCMUtils {

	private static final String TAG = "GCMUtils";
	/**
	 * The request code the error dialog starts its resolution activity with; the calling activity
	 * gets it back in onActivityResult.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	public static final String PROPERTY_REG_ID = Constants.PROPERTY_PREFIX + "gcmRegistrationId";

	/**
	 * Push messages need Google Play services. When they are missing, the user is shown the dialog
	 * that can install or update them, if there is one.
	 */
	public static boolean checkPlayServices(Activity activity) {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "This device is not supported.");
			}
			// False both when the dialog was shown and when the device cannot be fixed, so callers
			// cannot tell the two apart from the result.
			return false;
		}
		return true;
	}

	/**
	 * The stored registration id, or an empty string when there is none.
	 */
	public static String getRegistrationId(Context context) {
		String registrationId = ClockitPreferences.get(context, PROPERTY_REG_ID);
		return registrationId == null ? "" : registrationId;
	}

	public static void storeRegistrationId(Context context, String regId) {
		ClockitPreferences.put(context, PROPERTY_REG_ID, regId);
	}
}
