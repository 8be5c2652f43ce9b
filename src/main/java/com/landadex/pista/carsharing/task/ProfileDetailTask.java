/*
 * Fetches the signed-in user's profile with an authenticated GET to users/self/profile and builds
 * a ProfileDetail directly from the reply object.
 */
package com.landadex.pista.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;

import com.landadex.pista.carsharing.http.HttpMethod;
import com.landadex.pista.carsharing.model.ProfileDetail;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileDetailTask extends AuthenticatedRequestTask {
    public ProfileDetailTask(PendingIntent pIntent, Context context) {
        super(pIntent, context);
    }

    @Override
    protected boolean hasToManageStato() {
        return false;
    }

    @Override
    protected HttpMethod getHttpMethod() {
        return HttpMethod.GET;
    }

    @Override
    public String getRequestPath() {
        return "users/self/profile";
    }

    @Override
    public String getBodyParameters() {
        return null;
    }

    /**
     * Returns an empty, mutable map rather than null.
     */
    @Override
    public Map<String, String> getRequestParameters() {
        Map<String, String> parameters = new HashMap<String, String>();

        return parameters;
    }



    /**
     * The ProfileDetail constructor reads the reply itself. A JSONException is printed as a stack
     * trace instead of going through Logger, and null is returned.
     */
    @Override
    public Serializable decodeResponse(JSONObject response) {

        ProfileDetail profiloDettaglio = null;
        try {
            profiloDettaglio = new ProfileDetail(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return profiloDettaglio;
    }
}
