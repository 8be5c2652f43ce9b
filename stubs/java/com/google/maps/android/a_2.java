/*
 * Stand-in for the maps utility library's MarkerManager under its obfuscated name (a_2, since the
 * package com.google.maps.android.a exists): it routes a marker tap, c(g), to the listener the
 * marker was registered with (the cluster renderer registers its markers).
 */
package com.google.maps.android;

import com.google.android.gms.maps.model.g;

import java.util.HashMap;
import java.util.Map;

public class a_2 implements com.google.android.gms.maps.c.e {
	private final Map<g, com.google.android.gms.maps.c.e> listeners =
			new HashMap<g, com.google.android.gms.maps.c.e>();

	/**
	 * @param map
	 *            the map whose marker taps this manager routes
	 */
	public a_2(com.google.android.gms.maps.c map) {
	}

	/** Sends taps on the marker to the listener. */
	public void register(g marker, com.google.android.gms.maps.c.e listener) {
		listeners.put(marker, listener);
	}

	public void unregister(g marker) {
		listeners.remove(marker);
	}

	/**
	 * onMarkerClick: the registered listener's answer, or false for a marker nobody registered.
	 */
	@Override
	public boolean c(g marker) {
		com.google.android.gms.maps.c.e listener = listeners.get(marker);
		return listener != null && listener.c(marker);
	}
}
