/*
 * Runs an authenticated GET of destinazioni with no body and no query. decodeResponse turns the
 * reply's "data" array into a list of Destinazioni with Gson. The anonymous TypeToken keeps the
 * element type, which Java erases from ArrayList at runtime.
 */
package com.landadex.pista.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.landadex.pista.carsharing.http.HttpMethod;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.model.Destinazioni;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the destinations a booking can name, from the "data" array.
 */
public class DestinazioniTask extends AuthenticatedRequestTask {

    public DestinazioniTask(PendingIntent pendingIntent, Context ctx) {
        super(pendingIntent, ctx);
    }

    @Override
    protected HttpMethod getHttpMethod() {
        // This is a GET, so getBodyParameters returns null and no body is sent.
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
        return "destinazioni";
    }

    @Override
    public Serializable decodeResponse(JSONObject jo) {
        // An unreadable "data" gives an empty list, never null.
        ArrayList<Destinazioni> destinations = new ArrayList<Destinazioni>();
        try {
            // jo.get throws JSONException when "data" is missing, which leaves the empty list in
            // place. A two-element array such as [{...},{...}] yields a list of two entries.
            destinations = new Gson().fromJson(jo.get("data").toString(), new TypeToken<ArrayList<Destinazioni>>() {}.getType());
        } catch (JSONException e) {
            Logger.error("***", e.getMessage());
        }
        return destinations;
    }
}
