/*
 * Stand-in for the maps utility library's SphericalUtil: geometry on a spherical earth (called
 * members only).
 */
package com.google.maps.android;

import com.google.android.gms.maps.model.LatLng;

public class SphericalUtil {
	/** Mean radius of the earth in meters. */
	static final double EARTH_RADIUS = 6371009.0;

	private SphericalUtil() {
	}

	/**
	 * The point reached by going the distance in meters from the start along the great circle
	 * leaving it at the heading, in degrees clockwise from north.
	 */
	public static LatLng computeOffset(LatLng from, double distance, double heading) {
		double angle = distance / EARTH_RADIUS;
		double bearing = Math.toRadians(heading);
		double fromLat = Math.toRadians(from.latitude);
		double fromLng = Math.toRadians(from.longitude);
		double cosAngle = Math.cos(angle);
		double sinAngle = Math.sin(angle);
		double sinFromLat = Math.sin(fromLat);
		double cosFromLat = Math.cos(fromLat);
		double sinLat = cosAngle * sinFromLat + sinAngle * cosFromLat * Math.cos(bearing);
		double dLng = Math.atan2(sinAngle * cosFromLat * Math.sin(bearing), cosAngle - sinFromLat * sinLat);
		return new LatLng(Math.toDegrees(Math.asin(sinLat)), Math.toDegrees(fromLng + dLng));
	}
}
