/*
 * Asks for a password reset by sending an anonymous DELETE to reset_password, with the address in
 * the email query parameter and no body. The reply is not decoded, and the result is always null.
 */
package com.landadex.pista.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;

import com.landadex.pista.carsharing.http.HttpMethod;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ForgotPasswordTask extends AnonymousRequestTask {

    /**
     * Set once by the constructor and sent as it is; a null email goes into the parameter map
     * unchanged.
     */
    String email;

    public ForgotPasswordTask(String email, PendingIntent pIntent, Context context){
        super(pIntent, context);
        this.email = email;
    }

    @Override
    protected HttpMethod getHttpMethod() {
        return HttpMethod.DELETE;
    }

    @Override
    public String getRequestPath() {
        return "reset_password";
    }

    @Override
    public String getBodyParameters() {
        return null;
    }

    @Override
    public Map<String, String> getRequestParameters() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("email", email);

        return params;
    }

    @Override
    public Serializable decodeResponse(JSONObject response) {
        return null;
    }

    @Override
    protected boolean hasToManageStato() {
        return false;
    }
}
