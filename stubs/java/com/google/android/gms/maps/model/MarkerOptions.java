/*
 * Stand-in for Play services maps' MarkerOptions: what a new marker looks like (called members
 * only; the obfuscated twin is model.h).
 */
package com.google.android.gms.maps.model;

public class MarkerOptions {
	LatLng position;
	String title;
	BitmapDescriptor icon;
	/** Anchor inside the image, as fractions of its size: the middle of the bottom edge. */
	float anchorU = 0.5F;
	float anchorV = 1.0F;

	public MarkerOptions position(LatLng latlng) {
		this.position = latlng;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}
}
