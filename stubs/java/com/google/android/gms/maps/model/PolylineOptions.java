/*
 * Stand-in for Play services maps' PolylineOptions: the points and look of a new polyline (called
 * members only).
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
	final List<LatLng> points = new ArrayList<LatLng>();
	float width = 10.0F;
	int color = 0xFF000000;

	public PolylineOptions addAll(Iterable<LatLng> points) {
		for (LatLng point : points) {
			this.points.add(point);
		}
		return this;
	}

	/** width, in screen pixels. */
	public PolylineOptions width(float width) {
		this.width = width;
		return this;
	}

	/** color (ARGB) */
	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}
}
