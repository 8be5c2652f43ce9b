/*
 * Stand-in for Play services maps' CircleOptions: center(LatLng), radius(double) in meters and
 * strokeWidth(float).
 */
package com.google.android.gms.maps.model;

public final class CircleOptions {
	LatLng center;
	double radius;
	float strokeWidth = 10.0F;

	public CircleOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	/** The radius in meters. */
	public CircleOptions radius(double radius) {
		this.radius = radius;
		return this;
	}

	/** In screen pixels. */
	public CircleOptions strokeWidth(float width) {
		this.strokeWidth = width;
		return this;
	}
}
