/*
 * Stand-in for the maps utility library's ClusterItem under its obfuscated name (b_2, since the
 * package com.google.maps.android.a.b exists): an item the cluster manager places by position.
 */
package com.google.maps.android.a;

import com.google.android.gms.maps.model.LatLng;

public interface b_2 {
	LatLng getPosition();
}
