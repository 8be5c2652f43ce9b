/*
 * Turns a vehicle and the user's location into a route drawn by the given RouteDrawer.
 */
package com.landadex.pista.carsharing.map;

import com.google.android.gms.maps.model.LatLng;
import com.landadex.pista.carsharing.RouteDrawer;
import com.landadex.pista.carsharing.model.Veicolo;

public interface RouteCalculator {

    void calculateRoute(RouteDrawer routeDrawer, Veicolo vehicle, LatLng location);
}
