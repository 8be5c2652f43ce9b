/*
 * Defines how a map screen frames its camera, adjusts its menu, draws the user's position and
 * receives its vehicle. getBounds may return null when there is nothing to frame.
 */
package com.landadex.pista.carsharing.map;

import android.location.Location;
import android.view.Menu;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.landadex.pista.carsharing.model.Veicolo;

public interface MapRenderer {

    LatLngBounds getBounds();

    void configureMenu(Menu menu);

    void showPosition(GoogleMap googleMap, Location location);

    void zoomToLocation(GoogleMap googleMap, Location location, int padding);

    void setVehicle(Veicolo vehicle);
}
