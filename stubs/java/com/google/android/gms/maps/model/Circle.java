/*
 * Stand-in for Play services maps' Circle: a circle on the map stand-in with a center, a radius in
 * meters and colors.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Circle {
	private final GoogleMap map;
	private LatLng center;
	private double radius;
	private final float strokeWidth;
	private int strokeColor = 0xFF000000;
	private int fillColor = 0x00000000;

	/**
	 * Used by the map stand-in's addCircle.
	 */
	public Circle(GoogleMap map, CircleOptions options) {
		this.map = map;
		this.center = options.center;
		this.radius = options.radius;
		this.strokeWidth = options.strokeWidth;
	}

	public LatLng getCenter() {
		return center;
	}

	public void setCenter(LatLng center) {
		this.center = center;
		map.redraw();
	}

	/** The radius in meters. */
	public double getRadius() {
		return radius;
	}

	public void setRadius(double radius) {
		this.radius = radius;
		map.redraw();
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	/** The outline color (ARGB). */
	public void setStrokeColor(int color) {
		this.strokeColor = color;
		map.redraw();
	}

	public int getFillColor() {
		return fillColor;
	}

	/** The fill color (ARGB). */
	public void setFillColor(int color) {
		this.fillColor = color;
		map.redraw();
	}
}
