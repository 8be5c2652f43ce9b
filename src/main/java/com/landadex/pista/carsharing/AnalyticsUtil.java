/*
 * Wraps one analytics tracker in a process-wide singleton that checks screen and event arguments,
 * sends hits and writes a debug log line for each. init must run before getInstance returns a
 * usable object. The public track methods reject null arguments with an error log and hand valid
 * ones to private senders, which skip sending while the tracker is null.
 */
package com.landadex.pista.carsharing;

import com.google.android.gms.analytics.Tracker;
import com.landadex.pista.carsharing.logging.Logger;

import java.util.Map;

public class AnalyticsUtil {

    /**
     * Null until init is called; getInstance returns it as it is.
     */
    private static AnalyticsUtil instance;

    Tracker tracker;

    public static AnalyticsUtil getInstance() {
        return instance;
    }

    public static void init(Tracker tracker) {
        // Only the first call creates the instance; trackers passed to later calls are ignored.
        if (instance == null) {
            instance = new AnalyticsUtil(tracker);
        }
    }

    private AnalyticsUtil(Tracker tracker) {

        this.tracker = tracker;

    }

    public void trackScreen(String screenName) {
        if (screenName != null) {
            sendScreenView(screenName);
        } else {
            Logger.error("CarSharing",
                    "AnalyticsUtil: tentato di mandare uno screen view malformato");
        }
    }

    public void trackEventWithValue(String category, String action, int value) {
        if (category != null && action != null) {
            // The int is boxed so that sendEvent can tell "no value" (null) from a real value such
            // as 0.
            sendEvent(category, action, Long.valueOf(value));
        } else {
            Logger.error("CarSharing",
                    "AnalyticsUtil: tentato di mandare uno evento malformato");
        }

    }

    public void trackEventWithoutValue(String category, String action) {
        if (category != null && action != null) {
            sendEvent(category, action, null);
        } else {
            Logger.error("CarSharing",
                    "AnalyticsUtil: tentato di mandare uno evento malformato");
        }
    }

    private void sendScreenView(String screenName) {
        if (tracker != null) {
            tracker.setScreenName(screenName);
            tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
            Logger.debug("CarSharing", "[GA] Spedito screen agli analytics: " + screenName);
        } else {

            Logger.debug("CarSharing", "[GA] Non spedito screen agli analytics: ");
        }

    }

    private void sendEvent(String category, String action, Long value) {
        if (tracker != null) {
            com.google.android.gms.analytics.HitBuilders.EventBuilder builder = new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                    .setCategory("CorporateCARSHARING").setAction(category)
                    .setLabel(action);
            if (value != null) {
                builder.setValue(value.longValue());
            }
            Map<String, String> m = builder.build();
            tracker.send(m);
            Logger.debug("CarSharing", "[GA] Spedito evento agli analytics: "
                    + category + " " + action
                    + " " + (value == null ? "" : value));
        } else {

            Logger.debug("CarSharing", "[GA] Non spedito evento agli analytics: ");
        }
    }

    public static int getAccountLevel(AppStateManager mgr) {
        // Pickup is checked first, so a manager reporting both pickup and pre-pickup yields 2;
        // neither yields 0.
        return (mgr.isPickup() ? 2 : (mgr.isPrePickup() ? 1 : 0));
    }

    public void setCustomerId(String id) {
        Logger.debug("CarSharing", id);
        // Set on the tracker itself, so the id travels with the hits sent after this call.
        tracker.set("idCliente", id);
    }
}
