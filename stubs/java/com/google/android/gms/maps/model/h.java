/*
 * Stand-in for Play services maps' MarkerOptions under its obfuscated name: a(LatLng) position,
 * a(String) title, a(BitmapDescriptor) icon, a(float,float) anchor.
 */
package com.google.android.gms.maps.model;

public class h extends MarkerOptions {
	/** position */
	public h a(LatLng latlng) {
		position(latlng);
		return this;
	}

	/** title */
	public h a(String title) {
		this.title = title;
		return this;
	}

	/** icon */
	public h a(BitmapDescriptor icon) {
		icon(icon);
		return this;
	}

	/** anchor, as fractions of the image size from its top left corner. */
	public h a(float u, float v) {
		this.anchorU = u;
		this.anchorV = v;
		return this;
	}
}
