/*
 * Checks an email address without a login: the task extends AnonymousRequestTask and sends a GET
 * to "account/email/check" with the address as the "email" query parameter. decodeResponse returns
 * null, so the reply body yields no payload.
 */
package com.landadex.pista.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;

import com.landadex.pista.carsharing.http.HttpMethod;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EmailVerificationTask extends AnonymousRequestTask {
    private String email;

    public EmailVerificationTask(String email, PendingIntent pendingIntent, Context ctx) {
        super(pendingIntent, ctx);
        this.email = email;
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
        Map<String,String> params = new HashMap<String,String>();
        // The address is passed exactly as given; this task neither trims it nor checks its
        // format.
        params.put("email",email);
        return params;
    }

    @Override
    protected boolean hasToManageStato() {
        return false;
    }

    @Override
    public String getRequestPath() {
        return "account/email/check";
    }

    @Override
    public Serializable decodeResponse(JSONObject jo) {
        return null;
    }
}
