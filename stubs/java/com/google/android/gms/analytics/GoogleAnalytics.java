/*
 * Stand-in for Play services analytics' GoogleAnalytics: getInstance(Context) and
 * newTracker(String). The trackers it makes only log their hits.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
	private static GoogleAnalytics instance;

	private GoogleAnalytics() {
	}

	/** getInstance */
	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	/** newTracker for the given property id. */
	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}
}
