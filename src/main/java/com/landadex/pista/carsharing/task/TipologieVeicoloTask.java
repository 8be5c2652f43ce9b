/*
 * Fetches the vehicle types with an authenticated GET of tipologieVeicolo that has no body or
 * query. decodeResponse maps the "data" array to VehicleType objects through Gson. The TypeToken
 * subclass carries the generic element type that a plain class literal would lose.
 */
package com.landadex.pista.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.landadex.pista.carsharing.http.HttpMethod;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.model.VehicleType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the vehicle types a booking can ask for, from the "data" array.
 */
public class TipologieVeicoloTask extends AuthenticatedRequestTask {

    public TipologieVeicoloTask(PendingIntent pendingIntent, Context ctx) {
        super(pendingIntent, ctx);
    }

    @Override
    protected HttpMethod getHttpMethod() {
        // A plain read, so getBodyParameters gives null and nothing is sent as a body.
        return HttpMethod.GET;
    }

    @Override
    public String getBodyParameters() {
        return null;
    }

    @Override
    public Map<String, String> getRequestParameters() {
        return null;
    }

    @Override
    protected boolean hasToManageStato() {
        return false;
    }

    @Override
    public String getRequestPath() {
        return "tipologieVeicolo";
    }

    @Override
    public Serializable decodeResponse(JSONObject jo) {
        // An unreadable "data" gives an empty list, never null.
        ArrayList<VehicleType> types = new ArrayList<VehicleType>();
        try {
            // A missing "data" key makes jo.get throw JSONException, and the initial empty list is
            // returned. An array of three objects decodes to three VehicleType entries.
            types = new Gson().fromJson(jo.get("data").toString(), new TypeToken<ArrayList<VehicleType>>() {}.getType());
        } catch (JSONException e) {
            Logger.error("***", e.getMessage());
        }
        return types;
    }
}
