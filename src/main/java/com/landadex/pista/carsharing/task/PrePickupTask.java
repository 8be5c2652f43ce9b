/*
 * Queries pickup/prepickup with an authenticated GET whose query string carries the vehicle id and
 * the location. The reply is not decoded, and the result is null.
 */
package com.landadex.pista.carsharing.task;

import android.location.Location;

import com.landadex.pista.carsharing.http.HttpMethod;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PrePickupTask extends AuthenticatedRequestTask {

    private Location location;
    private long idVeicolo;

    protected PrePickupTask() {
        super(null, null);
    }

    @Override
    protected boolean hasToManageStato() {
        return true;
    }

    @Override
    protected HttpMethod getHttpMethod() {
        return HttpMethod.GET;
    }

    @Override
    public String getRequestPath() {
        return "pickup/prepickup";
    }

    @Override
    public String getBodyParameters() {

        return null;
    }

    /**
     * Builds idVeicolo, lat, lng and accuracy as strings, and location must be non-null. Accuracy
     * is a float widened to double, so Double.toString can print extra digits: 5.3f becomes
     * 5.300000190734863.
     */
    @Override
    public Map<String, String> getRequestParameters() {

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("idVeicolo", Long.toString(idVeicolo));
        parameters.put("lat", Double.toString(location.getLatitude()));
        parameters.put("lng", Double.toString(location.getLongitude()));
        parameters.put("accuracy", Double.toString(location.getAccuracy()));

        return parameters;
    }

    @Override
    public Serializable decodeResponse(JSONObject response) {

        return null;
    }

}
