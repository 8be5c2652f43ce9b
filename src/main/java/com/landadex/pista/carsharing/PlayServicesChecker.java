/*
 * Checks whether Google Play services can be used on the device. When the failure is one the user
 * can fix, it shows the library's error dialog; otherwise it only logs that the device is
 * unsupported.
 */
package com.landadex.pista.carsharing;

import android.app.Activity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.landadex.pista.carsharing.logging.Logger;

public class PlayServicesChecker {

	/**
	 * Returns true only for ConnectionResult.SUCCESS. Any other result returns false.
	 */
	public static boolean isAvailable(Activity context) {
		return checkPlayServices(context);
	}

	public static boolean checkPlayServices(Activity context) {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context.getApplicationContext());
		if (resultCode != ConnectionResult.SUCCESS) {
		    if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
		        // 9000 is the request code the dialog's result is delivered with.
		        GooglePlayServicesUtil.getErrorDialog(resultCode, context, 9000).show();
		    } else {
		    	Logger.debug("CarSharing", "This device is not supported.");
		    }
		    return false;
		}
		return true;
	}
	
}
