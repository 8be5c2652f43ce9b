/*
 * Builds a deposit outline as map points from a JSON object with a coordinates array.
 */
package com.landadex.pista.carsharing.model;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Deposito implements Serializable {



    private ArrayList<LatLng> points;

    public Deposito() {
    }

    public Deposito(JSONObject depositoJSONObject) {
        JSONObject geometryObj = depositoJSONObject.optJSONObject("geometry");
        // The list is created before any checks, so a missing "geometry" or "coordinates" leaves
        // it empty, never null.
        points = new ArrayList<>();
        if(geometryObj != null) {
            JSONArray coordinatesObj = geometryObj.optJSONArray("coordinates");
            if(coordinatesObj !=  null) {
                // Only the first ring is read. If element 0 is absent or not an array, the loop's
                // length call throws NullPointerException.
                JSONArray coordArrayObj = coordinatesObj.optJSONArray(0);
                JSONArray singleCoordObj;
                double lat;
                double lon;
                for (int i = 0; i < coordArrayObj.length(); i++) {
                    singleCoordObj = coordArrayObj.optJSONArray(i);
                    // Each pair's first number becomes latitude and its second longitude. A
                    // missing number becomes NaN.
                    lat = singleCoordObj.optDouble(0);
                    lon = singleCoordObj.optDouble(1);
                    points.add(new LatLng(lat,lon));
                }
            }
        }
    }
}
