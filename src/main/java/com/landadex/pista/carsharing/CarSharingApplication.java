/*
 * Sets up the process-wide analytics tracker and maps four default typeface families to one
 * bundled font when the application starts.
 */
package com.landadex.pista.carsharing;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;
import com.landadex.pista.carsharing.logging.TypefaceUtils;

public class CarSharingApplication extends Application {
    Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any activity starts, so AnalyticsUtil.getInstance returns a non-null object
        // for the rest of the process.
        initTracker();
        TypefaceUtils.overrideFont(this, "DEFAULT", "Lato-Regular.ttf");
        TypefaceUtils.overrideFont(this, "MONOSPACE", "Lato-Regular.ttf");
        TypefaceUtils.overrideFont(this, "SERIF", "Lato-Regular.ttf");
        TypefaceUtils.overrideFont(this, "SANS_SERIF", "Lato-Regular.ttf");
    }

    private void initTracker() {
        tracker = com.google.android.gms.analytics.GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0");
        AnalyticsUtil.init(tracker);
    }
}
