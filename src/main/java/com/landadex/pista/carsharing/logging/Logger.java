package com.landadex.pista.carsharing.logging;

import android.util.Log;

/**
 * Static logging front for the whole app, writing to android.util.Log. Callers pass values such as
 * e.getMessage() that are often null, and sometimes a null tag, so both are accepted here.
 */
public final class Logger {

	/** Tag used when the caller passes none. */
	private static final String DEFAULT_TAG = "CarSharing";

	private Logger() {
	}

	/**
	 * Writes msg at DEBUG level; a null msg is written as "null".
	 */
	public static void debug(String tag, String msg) {
		Log.d(tag != null ? tag : DEFAULT_TAG, String.valueOf(msg));
	}

	/**
	 * Writes msg at ERROR level; a null msg is written as "null".
	 */
	public static void error(String tag, String msg) {
		Log.e(tag != null ? tag : DEFAULT_TAG, String.valueOf(msg));
	}
}
