/*
 * Checks, pads and computes map bounds for clusters of vehicles.
 */
package com.landadex.pista.carsharing;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;
import com.landadex.pista.carsharing.model.Veicolo;

public class MapBoundsUtils {
	public static boolean isValid(LatLngBounds bounds) {
		if (bounds == null) {
			return false;
		}
		if (bounds.northeast == null || bounds.southwest == null) {
			return false;
		}
		if (Double.isNaN(bounds.northeast.latitude) || Double.isNaN(bounds.northeast.longitude) ||
				Double.isNaN(bounds.southwest.latitude)|| Double.isNaN(bounds.southwest.longitude)) {
			return false;
		}
		
		// The strict comparison rejects zero-size bounds. A one-vehicle cluster, whose two corners
		// equal its position, is therefore invalid. Bounds crossing the antimeridian, where the
		// northeast longitude is smaller, are rejected too.
		return bounds.northeast.latitude > bounds.southwest.latitude && bounds.northeast.longitude > bounds.southwest.longitude;
	}

	public static void padBounds(LatLngBounds.Builder builder, int meters) {
		// build is called only to find the current center. The builder keeps its points and gains
		// two more.
		LatLng center = builder.build().getCenter();
		// meters / 2 is integer division: 5 gives 2.
		LatLng northEast = SphericalUtil.computeOffset(center, meters / 2, 45);
		LatLng southWest = SphericalUtil.computeOffset(center, meters / 2, 180+45);
		builder.include(southWest);
		builder.include(northEast);
	}

	public static LatLngBounds boundsOf(com.google.maps.android.clustering.Cluster<Veicolo> items) {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (Veicolo item : items.getItems()) {
			builder.include(item.getPosition());
		}
		return builder.build();
	}
}
