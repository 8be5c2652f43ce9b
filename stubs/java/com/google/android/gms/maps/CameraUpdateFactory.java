/*
 * Stand-in for Play services maps' CameraUpdateFactory (called members only; the obfuscated twin
 * is maps.b).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdateFactory {
	CameraUpdateFactory() {
	}

	/**
	 * Centers the bounds and takes the highest zoom that shows them whole, keeping padding pixels
	 * free on each side.
	 */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		return new CameraUpdate(null, Float.NaN, bounds, padding);
	}
}
