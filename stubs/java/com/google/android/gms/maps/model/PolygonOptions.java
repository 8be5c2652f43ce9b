/*
 * Stand-in for Play services maps' PolygonOptions: the outline and colors of a new polygon
 * (called members only).
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
	final List<LatLng> points = new ArrayList<LatLng>();
	int strokeColor = 0xFF000000;
	float strokeWidth = 10.0F;
	int fillColor = 0x00000000;

	/** The next vertex of the outline. */
	public PolygonOptions add(LatLng point) {
		points.add(point);
		return this;
	}

	/** strokeColor (ARGB) */
	public PolygonOptions strokeColor(int color) {
		this.strokeColor = color;
		return this;
	}

	/** strokeWidth, in screen pixels. */
	public PolygonOptions strokeWidth(float width) {
		this.strokeWidth = width;
		return this;
	}

	/** fillColor (ARGB) */
	public PolygonOptions fillColor(int color) {
		this.fillColor = color;
		return this;
	}
}
