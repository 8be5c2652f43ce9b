/*
 * Stand-in for Play services maps' BitmapDescriptorFactory: makes marker images (called members
 * only).
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
	/** Hue of the default pin when none is given (red). */
	static final float HUE_RED = 0.0F;

	private BitmapDescriptorFactory() {
	}

	/** An image from a drawable resource of the app. */
	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId, null, HUE_RED);
	}

	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor(0, image, HUE_RED);
	}

	/** The default pin in the given hue, 0 to 360. */
	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(0, null, hue);
	}
}
