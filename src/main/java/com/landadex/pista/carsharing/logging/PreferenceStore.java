package com.landadex.pista.carsharing.logging;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key/value store of strings over a private SharedPreferences file of its own, separate from the
 * app-state file, "GCMPreferences" and the report form file.
 */
public class PreferenceStore {

	/** Name of the SharedPreferences file behind every store. */
	private static final String FILE_NAME = "carsharing_store";

	private final SharedPreferences preferences;
	private final boolean synchronous;

	/**
	 * @param synchronous true writes with commit(), so a value is on disk when put returns; false
	 *                    writes with apply().
	 */
	public PreferenceStore(Context context, boolean synchronous) {
		this.preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		this.synchronous = synchronous;
	}

	/**
	 * Returns the stored value, or null when the key was never put.
	 */
	public String get(String key) {
		return preferences.getString(key, null);
	}

	public void put(String key, String value) {
		SharedPreferences.Editor editor = preferences.edit().putString(key, value);
		if (synchronous) {
			editor.commit();
		} else {
			editor.apply();
		}
	}

	/**
	 * Same store as get, but returns "" instead of null when the key is absent.
	 */
	public String getString(String key) {
		String value = get(key);
		return value != null ? value : "";
	}

	/** Same as put. */
	public void putString(String key, String value) {
		put(key, value);
	}
}
