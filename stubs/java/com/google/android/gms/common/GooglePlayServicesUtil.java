/*
 * Stand-in for Play services' GooglePlayServicesUtil: the stand-in services are always available
 * (SUCCESS), so an error dialog is only made for a code the user could fix.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {
	/** SERVICE_MISSING, SERVICE_VERSION_UPDATE_REQUIRED, SERVICE_DISABLED, SERVICE_INVALID. */
	private static final int[] RECOVERABLE = { 1, 2, 3, 9 };

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		for (int code : RECOVERABLE) {
			if (code == errorCode) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A dialog telling of the error, or null when the user cannot fix it.
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		if (!isUserRecoverableError(errorCode)) {
			return null;
		}
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services are not available (error " + errorCode + ").")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
