/*
 * Receives the result of a location request: either a fix or an error text.
 */
package com.landadex.pista.carsharing.location;

import android.location.Location;

public interface LocationCallback {

    void onLocation(Location location);

    void onError(String error);
}
