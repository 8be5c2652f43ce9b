/*
 * Stand-in for Play services maps' Polygon: a filled outline on the map stand-in.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
	private final GoogleMap map;
	private final List<LatLng> points;
	private final int strokeColor;
	private final float strokeWidth;
	private final int fillColor;

	/**
	 * Used by the map stand-in's addPolygon.
	 */
	public Polygon(GoogleMap map, PolygonOptions options) {
		this.map = map;
		this.points = new ArrayList<LatLng>(options.points);
		this.strokeColor = options.strokeColor;
		this.strokeWidth = options.strokeWidth;
		this.fillColor = options.fillColor;
	}

	public void remove() {
		map.removeShape(this);
	}

	/** The outline's vertices, in order. */
	public List<LatLng> getPoints() {
		return points;
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	public int getFillColor() {
		return fillColor;
	}
}
