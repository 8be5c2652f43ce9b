package com.landadex.pista.carsharing.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.landadex.pista.carsharing.logging.Logger;

/**
 * Each received intent, with its extras intact, is forwarded to GcmIntentService by setting an
 * explicit component on the same intent.
 */
public class GcmWakefulBroadcastReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.debug("CarSharing", "Ho ricevuto qualcosa");

		try {
			// Explicitly specify that GcmIntentService will handle the intent.
			ComponentName comp = new ComponentName(context.getPackageName(),
					GcmIntentService.class.getName());
			// Start the service, keeping the device awake while it is launching.
			WakefulBroadcastReceiver.startWakefulService(context, intent.setComponent(comp));
			// This runs only if the start call did not throw; otherwise the exception is logged
			// and the result code is left unset.
			setResultCode(Activity.RESULT_OK);
		} catch(Exception e) { Logger.debug("CarSharing", "Eccezione");}
	}
}
