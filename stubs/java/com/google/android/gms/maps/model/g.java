/*
 * Stand-in for Play services maps' Marker under its obfuscated name, the type the map hands out:
 * a() remove, b() getPosition, c() getTitle, d() getSnippet, e() showInfoWindow, f()
 * hideInfoWindow, a(String) setTitle, b(String) setSnippet, a(BitmapDescriptor) setIcon.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public class g extends Marker {
	public g(GoogleMap map, MarkerOptions options) {
		super(map, options);
	}

	/** remove */
	public void a() {
		remove();
	}

	/** getPosition */
	public LatLng b() {
		return getPosition();
	}

	/** getTitle */
	public String c() {
		return getTitle();
	}

	/** getSnippet */
	public String d() {
		return getSnippet();
	}

	/** showInfoWindow */
	public void e() {
		showInfoWindow();
	}

	/** hideInfoWindow */
	public void f() {
		hideInfoWindow();
	}

	/** setTitle */
	public void a(String title) {
		setTitle(title);
	}

	/** setSnippet */
	public void b(String snippet) {
		setSnippet(snippet);
	}

	/** setIcon */
	public void a(BitmapDescriptor icon) {
		setIcon(icon);
	}
}
