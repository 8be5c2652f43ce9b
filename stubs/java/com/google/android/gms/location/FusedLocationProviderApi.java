/*
 * Stand-in for Play services' FusedLocationProviderApi: it hands on to Android's LocationManager,
 * asking both the GPS and the network provider, so a run can feed positions through it (under
 * Robolectric, ShadowLocationManager). Updates come on the main looper.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderApi {
	private static final String TAG = "FusedLocation";
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	/** The platform listener standing for each listener of the app. */
	private final Map<LocationListener, android.location.LocationListener> listeners =
			new HashMap<LocationListener, android.location.LocationListener>();

	FusedLocationProviderApi() {
	}

	private static LocationManager manager(GoogleApiClient client) {
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * The newest last known position of the two providers, or null when neither has one (or the
	 * app may not read it).
	 */
	public Location getLastLocation(GoogleApiClient client) {
		LocationManager manager = manager(client);
		List<String> present = manager.getAllProviders();
		Location newest = null;
		for (String provider : PROVIDERS) {
			if (!present.contains(provider)) {
				continue;
			}
			try {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (newest == null || location.getTime() > newest.getTime())) {
					newest = location;
				}
			} catch (SecurityException e) {
				Log.w(TAG, "no permission for " + provider + ": " + e.getMessage());
			}
		}
		return newest;
	}

	/**
	 * Sends each new position of either provider to the listener, no more often than the
	 * request's fastest interval. A listener already registered is registered anew.
	 */
	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
			final LocationListener listener) {
		removeLocationUpdates(client, listener);
		android.location.LocationListener platformListener = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		LocationManager manager = manager(client);
		List<String> present = manager.getAllProviders();
		for (String provider : PROVIDERS) {
			if (!present.contains(provider)) {
				continue;
			}
			try {
				manager.requestLocationUpdates(provider, request.fastestInterval, 0.0F, platformListener,
						Looper.getMainLooper());
			} catch (SecurityException e) {
				Log.w(TAG, "no permission for " + provider + ": " + e.getMessage());
			}
		}
		listeners.put(listener, platformListener);
	}

	public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		android.location.LocationListener platformListener = listeners.remove(listener);
		if (platformListener != null) {
			manager(client).removeUpdates(platformListener);
		}
	}
}
