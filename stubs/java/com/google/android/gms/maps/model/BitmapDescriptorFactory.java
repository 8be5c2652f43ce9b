/*
 * Stand-in for Play services maps' BitmapDescriptorFactory: makes marker images (called members
 * only; the obfuscated twin is model.b).
 */
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {
	/** Hue of the default pin when none is given (red). */
	static final float HUE_RED = 0.0F;

	BitmapDescriptorFactory() {
	}

	/** An image from a drawable resource of the app. */
	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId, null, HUE_RED);
	}
}
