/*
 * Stand-in for Play services analytics' GoogleAnalytics under its obfuscated name: a(Context) is
 * getInstance, a(String) newTracker. The trackers it makes only log their hits.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class b {
	private static b instance;

	private b() {
	}

	/** getInstance */
	public static synchronized b a(Context context) {
		if (instance == null) {
			instance = new b();
		}
		return instance;
	}

	/** newTracker for the given property id. */
	public e a(String trackingId) {
		return new e(trackingId);
	}
}
