/*
 * Stand-in for Play services maps' Polyline: a line through points on the map stand-in.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
	private final GoogleMap map;
	private final List<LatLng> points;
	private final float width;
	private final int color;

	/**
	 * Used by the map stand-in's addPolyline.
	 */
	public Polyline(GoogleMap map, PolylineOptions options) {
		this.map = map;
		this.points = new ArrayList<LatLng>(options.points);
		this.width = options.width;
		this.color = options.color;
	}

	public void remove() {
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
