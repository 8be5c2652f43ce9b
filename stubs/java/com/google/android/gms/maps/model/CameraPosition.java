/*
 * Stand-in for Play services maps' CameraPosition: where the camera looks and how close.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {
	/** The point in the middle of the map. */
	public final LatLng target;
	/** The zoom level: the world is 256 * 2^zoom dp wide. */
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	@Override
	public String toString() {
		return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
	}
}
