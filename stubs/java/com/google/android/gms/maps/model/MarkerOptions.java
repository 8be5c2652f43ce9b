/*
 * Stand-in for Play services maps' MarkerOptions: what a new marker looks like (called members
 * only).
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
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

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	/** anchor, as fractions of the image size from its top left corner. */
	public MarkerOptions anchor(float u, float v) {
		this.anchorU = u;
		this.anchorV = v;
		return this;
	}
}
