/*
 * Stand-in for Play services maps' UiSettings: the map's on-screen controls. The stand-in map draws
 * no controls, so the setters do nothing.
 */
package com.google.android.gms.maps;

public final class UiSettings {
	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}

	public void setCompassEnabled(boolean enabled) {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
	}
}
