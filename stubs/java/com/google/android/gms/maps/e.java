/*
 * Stand-in for Play services maps' OnMapReadyCallback under its obfuscated name: a(c) receives the
 * map once it is ready.
 */
package com.google.android.gms.maps;

public interface e {
	/** onMapReady */
	void a(c map);
}
