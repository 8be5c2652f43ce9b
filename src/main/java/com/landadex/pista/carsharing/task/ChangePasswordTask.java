/*
 * Changes the signed-in account's password with an authenticated PUT to "accounts/self/password".
 * The new password goes in the JSON body as "value" and the current one as "oldValue". No query
 * parameters are sent, and decodeResponse returns null, so the reply yields no payload.
 */
package com.landadex.pista.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;

import com.landadex.pista.carsharing.http.HttpMethod;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ChangePasswordTask extends AuthenticatedRequestTask {

    private String vecchiaPassword;
    private String nuovaPassword;

    public ChangePasswordTask(String vecchiaPassword, String nuovaPassword, PendingIntent pendingIntent, Context ctx) {
        super(pendingIntent, ctx);

        this.vecchiaPassword = vecchiaPassword;
        this.nuovaPassword = nuovaPassword;
    }

    @Override
    protected HttpMethod getHttpMethod() {
        return HttpMethod.PUT;
    }

    @Override
    public String getBodyParameters() {
        Map<String,String> params = new HashMap<String, String>();
        params.put("value", nuovaPassword);
        params.put("oldValue", vecchiaPassword);


        // Each map entry becomes a string member of the JSON object, e.g.
        // {"value":"new1","oldValue":"old1"}; member order follows the HashMap and is not fixed.
        return new JSONObject(params).toString();
    }

    @Override
    public Map<String, String> getRequestParameters() {
        // An empty map rather than null, so the request carries no query parameters.
        return new HashMap<String, String>();
    }

    @Override
    protected boolean hasToManageStato() {
        return false;
    }

    @Override
    public String getRequestPath() {
        return "accounts/self/password";
    }

    @Override
    public Serializable decodeResponse(JSONObject jo) {
        return null;
    }
}
