/*
 * Stand-in for Play services maps' PolygonOptions under its obfuscated name: a(LatLng) add,
 * a(int) strokeColor, a(float) strokeWidth, b(int) fillColor.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class k {
	final List<LatLng> points = new ArrayList<LatLng>();
	int strokeColor = 0xFF000000;
	float strokeWidth = 10.0F;
	int fillColor = 0x00000000;

	/** add: the next vertex of the outline. */
	public k a(LatLng point) {
		points.add(point);
		return this;
	}

	/** strokeColor (ARGB) */
	public k a(int color) {
		this.strokeColor = color;
		return this;
	}

	/** strokeWidth, in screen pixels. */
	public k a(float width) {
		this.strokeWidth = width;
		return this;
	}

	/** fillColor (ARGB) */
	public k b(int color) {
		this.fillColor = color;
		return this;
	}
}
