/*
 * Stand-in alias for the support library's NotificationCompat under its obfuscated name
 * (android.support.v4.a.ab), holding the Builder (ab.c) and BigTextStyle (ab.b) aliases.
 */
package android.support.v4.a;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

public class ab {

    /** NotificationCompat.BigTextStyle. */
    public static class b extends NotificationCompat.BigTextStyle {

        /** bigText. */
        public b a(CharSequence text) {
            bigText(text);
            return this;
        }
    }

    /** NotificationCompat.Builder. */
    @SuppressWarnings("deprecation")
    public static class c extends NotificationCompat.Builder {

        public c(Context context) {
            super(context);
        }

        /** setSound. */
        public c a(Uri sound) {
            setSound(sound);
            return this;
        }

        /** setSmallIcon. */
        public c a(int icon) {
            setSmallIcon(icon);
            return this;
        }

        /** setContentTitle. */
        public c a(CharSequence title) {
            setContentTitle(title);
            return this;
        }

        /** setAutoCancel. */
        public c a(boolean autoCancel) {
            setAutoCancel(autoCancel);
            return this;
        }

        /** setTicker. */
        public c c(CharSequence tickerText) {
            setTicker(tickerText);
            return this;
        }

        /** setStyle. */
        public c a(b style) {
            setStyle(style);
            return this;
        }

        /** setContentText. */
        public c b(CharSequence text) {
            setContentText(text);
            return this;
        }

        /** setLargeIcon. */
        public c a(Bitmap icon) {
            setLargeIcon(icon);
            return this;
        }

        /** setContentIntent. */
        public c a(PendingIntent intent) {
            setContentIntent(intent);
            return this;
        }

        /** build. */
        public Notification a() {
            return build();
        }
    }
}
