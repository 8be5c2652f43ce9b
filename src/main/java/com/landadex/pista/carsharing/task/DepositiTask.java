/*
 * Lists the depositi with an authenticated GET to "depositi". decodeResponse takes the reply's
 * "data" array and maps each element with Gson onto a Depositi, one element at a time. The list is
 * returned in the array's order.
 */
package com.landadex.pista.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;

import com.google.gson.Gson;
import com.landadex.pista.carsharing.http.HttpMethod;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.model.Depositi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the depositi from the "data" array, as the booking form offers them.
 */
public class DepositiTask extends AuthenticatedRequestTask {

    public DepositiTask(PendingIntent pendingIntent, Context ctx){
        super(pendingIntent, ctx);
    }

    @Override
    protected HttpMethod getHttpMethod() {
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
        return true;
    }

    @Override
    public String getRequestPath() {
        return "depositi";
    }

    @Override
    public Serializable decodeResponse(JSONObject jo) {
        // The list is created before parsing, so a reply without "data" yields an empty list
        // rather than null.
        ArrayList<Depositi> depositi = new ArrayList<Depositi>();
        try{
            JSONArray ja = (JSONArray)jo.get("data");
            for (int i = 0; i < ja.length(); i++) {
                // Each element's JSON text is parsed on its own into a Depositi, using a new Gson
                // instance per element.
                depositi.add(new Gson().fromJson(ja.get(i).toString(), Depositi.class));
            }

        }catch(JSONException e){
            // A missing "data" member lands here, and the empty list is returned.
            Logger.error("***",e.getMessage());
        }
        return depositi;
    }
}
