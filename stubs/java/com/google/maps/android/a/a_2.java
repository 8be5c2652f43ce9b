/*
 * Stand-in for the maps utility library's Cluster under its obfuscated name: a() getPosition,
 * b() getItems, c() getSize.
 */
package com.google.maps.android.a;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

public interface a_2<T extends b_2> {
	/** getPosition */
	LatLng a();

	/** getItems */
	Collection<T> b();

	/** getSize */
	int c();
}
