/*
 * Stand-in for Play services maps' BitmapDescriptor: a marker image, given as a drawable resource,
 * a bitmap or the default pin in a hue. The map stand-in draws the bitmap, or a dot for the rest.
 */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptor {
	private final int resourceId;
	private Bitmap bitmap;
	private final float hue;

	BitmapDescriptor(int resourceId, Bitmap bitmap, float hue) {
		this.resourceId = resourceId;
		this.bitmap = bitmap;
		this.hue = hue;
	}

	/**
	 * The image to draw, decoding a resource the first time; null for the default pin or a
	 * resource that is no bitmap.
	 */
	public Bitmap getBitmap(Context context) {
		if (bitmap == null && resourceId != 0) {
			bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
		}
		return bitmap;
	}

	/** The hue of the default pin, 0 to 360. */
	public float getHue() {
		return hue;
	}

	@Override
	public String toString() {
		if (resourceId != 0) {
			return "BitmapDescriptor{resource=0x" + Integer.toHexString(resourceId) + "}";
		}
		if (bitmap != null) {
			return "BitmapDescriptor{bitmap=" + bitmap.getWidth() + "x" + bitmap.getHeight() + "}";
		}
		return "BitmapDescriptor{hue=" + hue + "}";
	}
}
