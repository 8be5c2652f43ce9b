/*
 * Starts route tracking from the user's location to a vehicle. Any drawn route is cleared, then
 * both points are handed to the RouteDrawer.
 */
package com.landadex.pista.carsharing.map;

import com.google.android.gms.maps.model.LatLng;
import com.landadex.pista.carsharing.RouteDrawer;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.model.Veicolo;

public class DefaultRouteCalculator implements RouteCalculator {

    @Override
    public void calculateRoute(RouteDrawer routeDrawer, Veicolo lastVehicle, LatLng lastLocation) {

        Logger.error("*ROUTE*", "calculateRoute " + lastLocation + " " + lastVehicle);

        routeDrawer.clearRoute();
        // A new LatLng is built from the vehicle's coordinates and becomes the end point, with the
        // user's location as the start.
        drawRoute(routeDrawer, lastLocation, new LatLng(lastVehicle.getLatLng().latitude, lastVehicle.getLatLng().longitude));
    }

    private void drawRoute(RouteDrawer routeDrawer, LatLng start, LatLng end) {
        Logger.error("*******", "calculateRoute 2 = " + start + " " + end);
        routeDrawer.clearRoute();
        // The start point is passed first and the end point second.
        routeDrawer.startTracking(start, end);


    }

}
