/*
 * Loads the signed-in user's invoices with an authenticated GET to users/self/invoices, with no
 * query string and no body. decodeResponse walks the reply's data array, maps each element to an
 * Invoices object with Gson and returns the list.
 */
package com.landadex.pista.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;

import com.google.gson.Gson;
import com.landadex.pista.carsharing.http.HttpMethod;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.model.Invoices;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FattureTask extends AuthenticatedRequestTask {
    public FattureTask(PendingIntent pIntent, Context context) {
        super(pIntent, context);
    }

    @Override
    protected HttpMethod getHttpMethod() {
        return HttpMethod.GET;
    }

    @Override
    public String getRequestPath() {
        return "users/self/invoices";
    }

    @Override
    public String getBodyParameters() {
        return null;
    }

    @Override
    public Map<String, String> getRequestParameters() {
        return null;
    }

    /**
     * Elements are converted in order, so a failure partway keeps the ones already added: if the
     * third element fails, a list of two is returned. A missing data key gives an empty list.
     */
    @Override
    public Serializable decodeResponse(JSONObject response) {
        ArrayList<Invoices> listaFatture = new ArrayList<Invoices>();

        try {

            // The cast throws ClassCastException if data is not an array; the general catch below
            // logs it the same way as a JSONException.
            JSONArray data = (JSONArray) response.get("data");
            for (int i = 0; i < data.length(); i++) {

                // la conversione
                listaFatture.add(new Gson().fromJson(data.get(i).toString(), Invoices.class));

            }
        } catch (JSONException exc) {
            Logger.error("***", exc.getMessage());
        } catch (Exception e) {
            Logger.error("***", e.getMessage());
        }

        return listaFatture;
    }

    @Override
    protected boolean hasToManageStato() {
        return false;
    }
}
