/*
 * Stand-in for the maps utility library's MarkerManager: it routes a marker tap, onMarkerClick, to
 * the listener the marker was registered with (the cluster renderer registers its markers).
 */
package com.google.maps.android;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.HashMap;
import java.util.Map;

public class MarkerManager implements GoogleMap.OnMarkerClickListener {
	private final Map<Marker, GoogleMap.OnMarkerClickListener> listeners =
			new HashMap<Marker, GoogleMap.OnMarkerClickListener>();

	/**
	 * @param map
	 *            the map whose marker taps this manager routes
	 */
	public MarkerManager(GoogleMap map) {
	}

	/** Sends taps on the marker to the listener. */
	public void register(Marker marker, GoogleMap.OnMarkerClickListener listener) {
		listeners.put(marker, listener);
	}

	public void unregister(Marker marker) {
		listeners.remove(marker);
	}

	/**
	 * The registered listener's answer, or false for a marker nobody registered.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		GoogleMap.OnMarkerClickListener listener = listeners.get(marker);
		return listener != null && listener.onMarkerClick(marker);
	}
}
