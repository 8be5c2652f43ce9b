/*
 * Stand-in for Play services' GooglePlayServicesUtil under its obfuscated name: a(Context)
 * isGooglePlayServicesAvailable, a(int) isUserRecoverableError, a(int,Activity,int)
 * getErrorDialog.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public final class l extends GooglePlayServicesUtil {
	private l() {
	}

	/** isGooglePlayServicesAvailable */
	public static int a(Context context) {
		return isGooglePlayServicesAvailable(context);
	}

	/** isUserRecoverableError */
	public static boolean a(int errorCode) {
		return isUserRecoverableError(errorCode);
	}

	/** getErrorDialog */
	public static Dialog a(int errorCode, Activity activity, int requestCode) {
		return getErrorDialog(errorCode, activity, requestCode);
	}
}
