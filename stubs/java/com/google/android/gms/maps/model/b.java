/*
 * Stand-in for Play services maps' BitmapDescriptorFactory under its obfuscated name: a(int)
 * fromResource, a(Bitmap) fromBitmap, a(float) defaultMarker(hue).
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class b extends BitmapDescriptorFactory {
	private b() {
	}

	/** fromResource */
	public static BitmapDescriptor a(int resourceId) {
		return fromResource(resourceId);
	}

	/** fromBitmap */
	public static BitmapDescriptor a(Bitmap image) {
		return new BitmapDescriptor(0, image, HUE_RED);
	}

	/** defaultMarker: the default pin in the given hue, 0 to 360. */
	public static BitmapDescriptor a(float hue) {
		return new BitmapDescriptor(0, null, hue);
	}
}
