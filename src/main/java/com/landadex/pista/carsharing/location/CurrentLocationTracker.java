/*
 * Keeps a live stream of location fixes for a map screen on top of LocationTracker. Once a map is
 * set, it connects the updates client directly, so the last-known fix and the 45-second timeout
 * are skipped. Every reported fix is stored and passed on, and updates run until pauseUpdates.
 */
package com.landadex.pista.carsharing.location;

import android.app.Activity;
import android.location.Location;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.landadex.pista.carsharing.logging.Logger;

public class CurrentLocationTracker extends LocationTracker {

    private Location lastLocation;

    private GoogleMap map;

    public CurrentLocationTracker(Activity activity) {
        super(activity, 500);
    }

    public void setCallback(LocationCallback locationCallback) {
        // This only stores the callback. The override of requestLocation ignores its argument, so
        // the callback has to be set here.
        callback = locationCallback;
    }

    public void resumeUpdates() {
        // resumeUpdates and pauseUpdates do nothing until setMap has run.
        if (map != null) {
            requestLocation(null);

        }
    }

    public void pauseUpdates() {
        if (map != null) {
            stopLocationUpdates();
        }

    }

    @Override
    public void requestLocation(LocationCallback locationCallback) {
        // Connecting again does nothing, so a client already connected asks for the updates
        // again, as after a permission granted meanwhile.
        if (locationClient.isConnected()) {
            onConnected(null);
        } else {
            locationClient.connect();
        }
    }

    @Override
    public void stopLocationUpdates() {

        if (locationClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, this);
            locationClient.disconnect();
        }

    }

    public void setMap(GoogleMap googleMap) {

        this.map = googleMap;
        // Setting the map is what first starts the updates client.
        requestLocation(null);
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public LatLng getLastLatLng() {

        if (lastLocation != null) {
            return new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
        }

        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            // The fix is stored before the callback runs. If no callback is set, the exception is
            // caught and logged, and lastLocation still holds the fix.
            lastLocation = location;
            callback.onLocation(location);
        } catch (Exception e) {
            Logger.error("***", e.getMessage());
        }
    }
}
