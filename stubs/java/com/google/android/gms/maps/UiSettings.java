/*
 * Stand-in for Play services maps' UiSettings: the map's on-screen controls. The stand-in only
 * keeps the flags: a(boolean) zoom controls, b(boolean) compass, c(boolean) my-location button.
 */
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean zoomControlsEnabled = true;
	private boolean compassEnabled = true;
	private boolean myLocationButtonEnabled = true;

	UiSettings() {
	}

	/** setZoomControlsEnabled */
	public void a(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	/** setCompassEnabled */
	public void b(boolean enabled) {
		compassEnabled = enabled;
	}

	/** setMyLocationButtonEnabled */
	public void c(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public boolean isZoomControlsEnabled() {
		return zoomControlsEnabled;
	}

	public boolean isCompassEnabled() {
		return compassEnabled;
	}

	public boolean isMyLocationButtonEnabled() {
		return myLocationButtonEnabled;
	}
}
