/*
 * Stand-in for Play services maps' PolylineOptions under its obfuscated name: a(Iterable) addAll,
 * a(float) width, a(int) color.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class m {
	final List<LatLng> points = new ArrayList<LatLng>();
	float width = 10.0F;
	int color = 0xFF000000;

	/** addAll */
	public m a(Iterable<LatLng> points) {
		for (LatLng point : points) {
			this.points.add(point);
		}
		return this;
	}

	/** width, in screen pixels. */
	public m a(float width) {
		this.width = width;
		return this;
	}

	/** color (ARGB) */
	public m a(int color) {
		this.color = color;
		return this;
	}
}
