/*
 * Stand-in for Play services analytics' Tracker: setScreenName(String), set(String,String) and
 * send(Map). Nothing is sent: each hit is logged with the values set on the tracker.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class Tracker {
	private static final String TAG = "Analytics";

	private final String trackingId;
	/** Values added to every hit. */
	private final Map<String, String> values = new HashMap<String, String>();

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	/** setScreenName */
	public void setScreenName(String screenName) {
		set("&cd", screenName);
	}

	/** set */
	public void set(String key, String value) {
		values.put(key, value);
	}

	/** send: logs the hit. */
	public void send(Map<String, String> hit) {
		Map<String, String> all = new HashMap<String, String>(values);
		all.putAll(hit);
		Log.i(TAG, "hit for " + trackingId + ": " + all);
	}
}
