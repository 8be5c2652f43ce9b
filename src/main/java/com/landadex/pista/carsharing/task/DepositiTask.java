package com.landadex.pista.carsharing.task;

import com.landadex.pista.carsharing.http.HttpMethod;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.model.Deposito;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the depositi from the "data" array.
 */
public class DepositiTask extends AuthenticatedRequestTask {

    /**
     * Passes no pending intent and no context to the parent.
     */
    protected DepositiTask(){
        super(null,null);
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
        // Never returns null. On a JSONException it returns the entries parsed before the failure,
        // which may be none.
        ArrayList<Deposito> depositi = new ArrayList<Deposito>();
        try{
            // If "data" is not an array, the cast throws ClassCastException, which is not caught
            // here.
            JSONArray ja = (JSONArray)jo.get("data");
            for (int i = 0; i < ja.length(); i++) {
                depositi.add(new Deposito((JSONObject)ja.get(i)));
            }

        }catch(JSONException e){
            Logger.error("***",e.getMessage());
        }
        return depositi;
    }
}
