/*
 * Stand-in for Play services maps' CameraPosition: where the camera looks and how close. Fields
 * target/zoom are also named a/b, the names the code reads.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {
	/** The point in the middle of the map. */
	public final LatLng target;
	/** The zoom level: the world is 256 * 2^zoom dp wide. */
	public final float zoom;
	/** target under its obfuscated name. */
	public final LatLng a;
	/** zoom under its obfuscated name. */
	public final float b;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
		this.a = target;
		this.b = zoom;
	}

	@Override
	public String toString() {
		return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
	}
}
