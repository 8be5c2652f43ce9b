/*
 * Handles, on a worker thread, a push intent handed over by GcmWakefulBroadcastReceiver.
 * GoogleCloudMessaging.getMessageType classifies the intent: send errors and deleted-message
 * notices are only logged, and a regular message has its code and idNoleggio extras read.
 * showPushNotification turns those into a BaseNotification through NotificationFactory, runs its
 * performAction and posts the built Notification. At the end of onHandleIntent the wake lock taken
 * by the receiver is released.
 */
package com.landadex.pista.carsharing.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.landadex.pista.carsharing.AppStateManager;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.notification.BaseNotification;
import com.landadex.pista.carsharing.notification.NotificationFactory;

public class GcmIntentService extends IntentService {
	private AppStateManager settings;
	private NotificationManager mNotificationManager;
	
	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		settings = AppStateManager.getInstance(getApplicationContext());

		Bundle extras = intent.getExtras();
		com.google.android.gms.gcm.GoogleCloudMessaging gcm = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		
		// With empty extras no branch runs, and control goes straight to releasing the wake lock.
		if (!extras.isEmpty()) {
			if ("send_error".equals(messageType)) {
				Logger.debug("CarSharing", "Send error: " + extras.toString());
			} else if ("deleted_messages".equals(messageType)) {
				Logger.debug("CarSharing", "Deleted messages on server: "
						+ extras.toString());
			} else if ("gcm".equals(messageType)) {
				Logger.debug(
						"CarSharing",
						"Completed work @ " + SystemClock.elapsedRealtime());

				// Post notification of received message.
				Logger.debug("CarSharing", "Received: " + extras.toString());

                String code = extras.getString("code");
                // idNoleggio arrives as a string extra and is parsed to a Long; without the key
                // rentalId is null.
                Long rentalId = extras.containsKey("idNoleggio") ? Long.parseLong(extras.getString("idNoleggio")) : null;
                this.showPushNotification(code, rentalId);      

			}
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmWakefulBroadcastReceiver.completeWakefulIntent(intent);
	}

	
	public void showPushNotification(String code, Long rentalId) {
        Logger.debug("CarSharing", "Ricevuta notifica push: " + code);

	    BaseNotification notification = NotificationFactory.create(code, rentalId, this);
	    // The factory returns null for any code it does not know, and such a push is only logged.
	    if (notification != null) {
            // The side effect runs before the notification is built, so it happens even when
            // buildNotification yields null.
            notification.performAction();
            Notification msg = notification.buildNotification();

            if (msg != null) {
                // Assigns the flags outright to FLAG_AUTO_CANCEL, so tapping the notification
                // removes it.
                msg.flags = Notification.FLAG_AUTO_CANCEL;
                mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Every push notification is posted under the fixed id 2, so a new one replaces
                // the one already shown.
                mNotificationManager.notify(2, msg);
            }
	    }
	    else {
            Logger.debug("CarSharing", "Notifica push scartata");
	    }
	}
}
