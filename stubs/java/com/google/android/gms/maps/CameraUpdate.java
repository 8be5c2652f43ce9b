/*
 * Stand-in for Play services maps' CameraUpdate: a camera move made by CameraUpdateFactory,
 * applied by the map stand-in to its camera position at once.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	/** The new target, or null to keep the current one. */
	private final LatLng target;
	/** The new zoom, or NaN to keep the current one. */
	private final float zoom;
	/** Bounds to fit on screen, or null. */
	private final LatLngBounds bounds;
	/** Free margin kept around the bounds, in pixels. */
	private final int padding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}

	/**
	 * The camera after this update, for a map of the given size in pixels.
	 */
	CameraPosition apply(CameraPosition current, int width, int height, float density) {
		if (bounds != null) {
			double west = GoogleMap.x(bounds.southwest);
			double east = GoogleMap.x(bounds.northeast);
			double spanX = east >= west ? east - west : east + 1.0 - west;
			double north = GoogleMap.y(bounds.northeast);
			double south = GoogleMap.y(bounds.southwest);
			double spanY = south - north;
			// The zoom at which the bounds just fit inside the map less its padding on each side.
			double fitX = Math.max(1, width - 2 * padding) / (spanX * 256.0 * density);
			double fitY = Math.max(1, height - 2 * padding) / (spanY * 256.0 * density);
			double fitZoom = Math.log(Math.min(fitX, fitY)) / Math.log(2.0);
			LatLng center = new LatLng(GoogleMap.latitude((north + south) / 2.0),
					bounds.getCenter().longitude);
			return new CameraPosition(center, (float) fitZoom);
		}
		return new CameraPosition(target != null ? target : current.target,
				Float.isNaN(zoom) ? current.zoom : zoom);
	}
}
