/*
 * Stand-in for the maps utility library's ClusterItem: an item the cluster manager places by
 * position.
 */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
	LatLng getPosition();
}
