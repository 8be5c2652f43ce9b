/*
 * Stand-in for Play services maps' Polyline under its obfuscated name: a line through points on
 * the map stand-in; a() removes it.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public final class l {
	private final GoogleMap map;
	private final List<LatLng> points;
	private final float width;
	private final int color;

	/**
	 * Used by the map stand-in's addPolyline.
	 */
	public l(GoogleMap map, m options) {
		this.map = map;
		this.points = new ArrayList<LatLng>(options.points);
		this.width = options.width;
		this.color = options.color;
	}

	/** remove */
	public void a() {
		map.removeShape(this);
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public float getWidth() {
		return width;
	}

	public int getColor() {
		return color;
	}
}
