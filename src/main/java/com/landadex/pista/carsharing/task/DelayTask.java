/*
 * Reports a delay for a rental by POSTing the Delay, serialized with Gson, to
 * "noleggi/<id>/ritardo". It sends no query parameters, and decodeResponse yields null whatever
 * the reply holds.
 */
package com.landadex.pista.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;

import com.google.gson.Gson;
import com.landadex.pista.carsharing.http.HttpMethod;
import com.landadex.pista.carsharing.model.Delay;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONObject;

public class DelayTask extends AuthenticatedRequestTask {

    private Long idNoleggio;
    private Delay ritardo ;

    public DelayTask(PendingIntent pendingIntent, Context ctx,Long idNoleggio,Delay nuovoRitardo) {
        super(pendingIntent, ctx);
        this.idNoleggio= idNoleggio ;
        this.ritardo = nuovoRitardo;
    }

    @Override
    protected HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public String getBodyParameters() {
        // Gson turns a null Delay into the body text "null" instead of throwing.
        return new Gson().toJson(ritardo);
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
        // A null rental id is appended as text, giving "noleggi/null/ritardo".
        return "noleggi/"+idNoleggio+"/ritardo";
    }

    @Override
    public Serializable decodeResponse(JSONObject jo) {

        return null;
    }



}
