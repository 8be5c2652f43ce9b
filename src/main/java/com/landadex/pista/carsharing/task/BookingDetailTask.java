/*
 * Fetches one booking by id with an authenticated GET to "prenotazioni/<id>", sending no body and
 * no query parameters, and maps the whole reply object onto a PollerBooking with Gson.
 */
package com.landadex.pista.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;

import com.google.gson.Gson;
import com.landadex.pista.carsharing.http.HttpMethod;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.model.PollerBooking;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONObject;

public class BookingDetailTask extends AuthenticatedRequestTask {

    /**
     * Appended to the path as is, so a null id produces "prenotazioni/null".
     */
    private Long idBooking;

    public BookingDetailTask(Long idBooking,PendingIntent pendingIntent, Context ctx) {
        super(pendingIntent, ctx);
        this.idBooking = idBooking;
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
        return false;
    }

    @Override
    public String getRequestPath() {
        return "prenotazioni/" + idBooking;
    }

    @Override
    public Serializable decodeResponse(JSONObject jo) {
        Logger.error("JSON DETTAGLIO BOOKING",jo.toString());
        // The whole reply object is mapped, not a "data" member; fields absent from the JSON keep
        // Gson's defaults in PollerBooking.
        return new Gson().fromJson(jo.toString(),PollerBooking.class);
    }
}
