/*
 * Loads company settings with an authenticated GET to "company_settings", sending no parameters
 * and no body, and maps the whole reply object onto a ContextApp with Gson.
 */
package com.landadex.pista.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;

import com.google.gson.Gson;
import com.landadex.pista.carsharing.http.HttpMethod;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.model.ContextApp;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONObject;

public class ContextTask extends AuthenticatedRequestTask {

    public ContextTask(PendingIntent pendingIntent, Context ctx) {
        super(pendingIntent, ctx);

    }

    @Override
    public String getRequestPath() {
        return "company_settings";
    }

    @Override
    public Map<String, String> getRequestParameters() {
        return null;
    }

    @Override
    public String getBodyParameters() {
        return null;
    }

    @Override
    public Serializable decodeResponse(JSONObject jo) {
        // Stays null if Gson throws, e.g. when a JSON field's type does not match the ContextApp
        // field.
        ContextApp response =null;
        try{
            // retrieving the json and parsing result
            Gson gson = new Gson();
            response = gson.fromJson(jo.toString(),ContextApp.class);

        }catch (Exception e){
            // A parse failure is only logged, and the caller then receives null instead of
            // settings.
            Logger.error("***",e.getMessage());
        }
        return response ;
    }

    @Override
    protected boolean hasToManageStato() {
        return false;
    }

    @Override
    protected HttpMethod getHttpMethod() {
        return HttpMethod.GET;
    }
}
