/*
 * Clears the stored push registration ID each time this receiver gets a broadcast, so the next
 * GcmRegistrar.register() call obtains a fresh one; any exception is only logged.
 */
package com.landadex.pista.carsharing.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.landadex.pista.carsharing.logging.Logger;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("CarSharing", "C'è stato un reboot del telefono");
        try {
            // The singleton keeps the first context it receives, so the application context is
            // passed here.
            GcmRegistrar registrar = GcmRegistrar.getInstance(context.getApplicationContext());
            registrar.resetRegistration();
        } catch(Exception e) { Logger.debug("CarSharing", "Eccezione");}
    }
}
