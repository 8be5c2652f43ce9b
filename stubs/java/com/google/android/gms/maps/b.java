/*
 * Stand-in for Play services maps' CameraUpdateFactory under its obfuscated name: a(LatLng,float)
 * newLatLngZoom, a(float) zoomTo, a(LatLngBounds,int) newLatLngBounds, a(LatLng) newLatLng.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class b extends CameraUpdateFactory {
	private b() {
	}

	/** newLatLngZoom */
	public static CameraUpdate a(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom, null, 0);
	}

	/** zoomTo */
	public static CameraUpdate a(float zoom) {
		return new CameraUpdate(null, zoom, null, 0);
	}

	/** newLatLngBounds */
	public static CameraUpdate a(LatLngBounds bounds, int padding) {
		return newLatLngBounds(bounds, padding);
	}

	/** newLatLng */
	public static CameraUpdate a(LatLng latLng) {
		return new CameraUpdate(latLng, Float.NaN, null, 0);
	}
}
