/*
 * Stand-in for Play services maps' UiSettings: the map's on-screen controls. The stand-in map draws
 * no controls, so the setters do nothing: a(boolean) zoom controls, b(boolean) compass, c(boolean)
 * my-location button.
 */
package com.google.android.gms.maps;

public final class UiSettings {
	UiSettings() {
	}

	/** setZoomControlsEnabled */
	public void a(boolean enabled) {
	}

	/** setCompassEnabled */
	public void b(boolean enabled) {
	}

	/** setMyLocationButtonEnabled */
	public void c(boolean enabled) {
	}
}
