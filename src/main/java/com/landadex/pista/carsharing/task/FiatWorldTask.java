/*
 * Reads the fiatworld/configurazione list with an anonymous GET, with no query string and no body,
 * and builds one ModelloFiat from each element of the reply's data array.
 */
package com.landadex.pista.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;

import com.landadex.pista.carsharing.http.HttpMethod;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.model.ModelloFiat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FiatWorldTask extends AnonymousRequestTask {
    public FiatWorldTask(PendingIntent pIntent, Context context) {
        super(pIntent, context);
    }

    @Override
    protected HttpMethod getHttpMethod() {
        return HttpMethod.GET;
    }

    @Override
    public String getRequestPath() {
        return "fiatworld/configurazione";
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
     * Only JSONException is caught, so a ClassCastException from an element that is not an object
     * propagates out of decodeResponse. A JSONException keeps the models built before it, and a
     * missing data key yields an empty list.
     */
    @Override
    public Serializable decodeResponse(JSONObject response) {
        ArrayList<ModelloFiat> result = new ArrayList<ModelloFiat>();
        try {


            JSONArray data = (JSONArray) response.get("data");

            for(int i = 0; i < data.length(); i++) {

                result.add(new ModelloFiat((JSONObject) data.get(i)));
            }
        } catch (JSONException e) {
            Logger.error("***", e.getMessage());
        }
        return result;
    }

    @Override
    protected boolean hasToManageStato() {
        return false;
    }
}
