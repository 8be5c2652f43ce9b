/*
 * Stand-in alias for the support library's WakefulBroadcastReceiver under its obfuscated name
 * (android.support.v4.b.c): static a(Context,Intent) is startWakefulService and a(Intent)
 * completeWakefulIntent.
 */
package android.support.v4.b;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

@SuppressWarnings("deprecation")
public abstract class c extends WakefulBroadcastReceiver {

    /** startWakefulService. */
    public static ComponentName a(Context context, Intent intent) {
        return startWakefulService(context, intent);
    }

    /** completeWakefulIntent. */
    public static boolean a(Intent intent) {
        return completeWakefulIntent(intent);
    }
}
