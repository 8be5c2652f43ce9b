/*
 * Common base for push notifications. Subclasses fill code, title, text, context and rentalId in
 * their constructors and say whether tapping opens the app. buildNotification creates a
 * NotificationCompat notification with the default sound, big-text style and auto-cancel, and uses
 * "Car Sharing" as the title when none is set. When hasContentIntent is true it adds an intent
 * that starts SplashActivity. performAction is the side effect GcmIntentService runs before
 * posting.
 */
package com.landadex.pista.carsharing.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.activity.SplashActivity;

public abstract class BaseNotification {
	protected String code;
	protected String title;
	protected Context context;
	protected String text;
    protected Long rentalId;

    public String getText() {
        return this.text;
    }
    
    public String getTitle() {
        return this.title;
    }
    
    public abstract void performAction();
    public abstract boolean hasContentIntent();

	public Notification buildNotification() {
        PendingIntent pendingIntent = buildOpenAppIntent();

        String msg = this.getText();
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
            .setSound(alarmSound)
            .setSmallIcon(R.drawable.notification_large_icon)
            .setContentTitle(getTitle() != null ? this.getTitle() : "Car Sharing")
            .setAutoCancel(true)
            .setTicker(msg)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
            .setContentText(msg)
            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_logo_app));
            

        if (this.hasContentIntent()) {
            builder.setContentIntent(pendingIntent);
        }
        
        return builder.build();
    }

    private PendingIntent buildOpenAppIntent() {
        Intent intent = new Intent(this.context, SplashActivity.class);
        // CLEAR_TASK with NEW_TASK clears the app's existing task, so the splash screen starts
        // from scratch.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
        // PendingIntent, updated in place.
        return PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
