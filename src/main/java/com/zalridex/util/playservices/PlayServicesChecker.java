package com.zalridex.util.playservices;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public final class PlayServicesChecker {

	/**
	 * Checks whether the Google Play Services client is available.
	 *
	 * @param context a context with which to check for the client.
	 * @return true if the Google Play Services client is available and usable, false otherwise.
	 */
	public static boolean checkAvailable(Context context) {
		try {
			// A null context or any failure inside the check comes back as CANCELED, which is not
			// SUCCESS, so this method returns false.
			int status = getConnectionStatus(context);
			if (status == ConnectionResult.SUCCESS) {
				return true;
			}

			if (context == null) {
				return false;
			}

			GoogleApiAvailability api = GoogleApiAvailability.getInstance();
			if (api == null) {
				return false;
			}

			// Any status other than SUCCESS is passed to api.showErrorNotification(context, status), and the method
			// still returns false afterwards.
			api.showErrorNotification(context, status);
		} catch (Exception ex) {
		}
		return false;
	}

	/**
	 * Gets whether Google Play Services are connected.
	 *
	 * @param context a context with which to check for the client.
	 * @return the connection result code.
	 */
	private static int getConnectionStatus(Context context) {
		// CANCELED is the single fallback code for every local failure in this method.
		if (context == null) {
			return ConnectionResult.CANCELED;
		}
		try {
			GoogleApiAvailability api = GoogleApiAvailability.getInstance();
			if (api == null) {
				return ConnectionResult.CANCELED;
			}
			return api.isGooglePlayServicesAvailable(context);
		} catch (Exception ex) {
			return ConnectionResult.CANCELED;
		}
	}
}
