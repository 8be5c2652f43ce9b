/*
 * Stand-in for the maps utility library's MarkerManager under its obfuscated name (a_2, since the
 * package com.google.maps.android.a exists): it routes a marker tap, onMarkerClick, to the
 * listener the marker was registered with (the cluster renderer registers its markers).
 */
package com.google.maps.android;

import com.google.android.gms.maps.model.Marker;

import java.util.HashMap;
import java.util.Map;

public class a_2 implements com.google.android.gms.maps.GoogleMap.OnMarkerClickListener {
	private final Map<Marker, com.google.android.gms.maps.GoogleMap.OnMarkerClickListener> listeners =
			new HashMap<Marker, com.google.android.gms.maps.GoogleMap.OnMarkerClickListener>();

	/**
	 * @param map
	 *            the map whose marker taps this manager routes
	 */
	public a_2(com.google.android.gms.maps.GoogleMap map) {
	}

	/** Sends taps on the marker to the listener. */
	public void register(Marker marker, com.google.android.gms.maps.GoogleMap.OnMarkerClickListener listener) {
		listeners.put(marker, listener);
	}

	public void unregister(Marker marker) {
		listeners.remove(marker);
	}

	/**
	 * onMarkerClick: the registered listener's answer, or false for a marker nobody registered.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		com.google.android.gms.maps.GoogleMap.OnMarkerClickListener listener = listeners.get(marker);
		return listener != null && listener.onMarkerClick(marker);
	}
}
