/*
 * Holds the allowed area as a list of polygons, each a list of map points, and computes one
 * bounding box that covers them all.
 */
package com.landadex.pista.carsharing.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.landadex.pista.carsharing.MapBoundsUtils;

import java.util.List;

public class AreaConsentita {



    private List<List<LatLng>> poligoni;

    /**
     * Restituisce i limiti di tutti i poligoni dell'area consentita, con padding.
     */
    public LatLngBounds getBounds() {
        // Every vertex of every polygon goes into a single builder. Padding is applied before
        // build, so the returned bounds include it.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (List<LatLng> poligono : poligoni) {
            for (LatLng latLng : poligono) {
                builder.include(latLng);
            }
        }

        MapBoundsUtils.padBounds(builder, 1000);
        return builder.build();
    }
}
