/*
 * Lists the user's bookings with an authenticated GET to "prenotazioni" and the query parameter
 * filter=attive. decodeResponse maps the reply's "data" member with Gson into an ArrayList of
 * BookingDetails. If "data" is missing or cannot be decoded, it returns null, and onDone then
 * routes the reply to onFail instead of the normal completion.
 */
package com.landadex.pista.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.landadex.pista.carsharing.http.HttpMethod;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.model.BookingDetails;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BookingListTask extends AuthenticatedRequestTask {

    public BookingListTask(PendingIntent pendingIntent, Context ctx){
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
        Map<String,String> params = new HashMap<String,String>();
        // Passed as a request parameter rather than as part of the path, so the path stays
        // "prenotazioni".
        params.put("filter", "attive");
        return params;
    }

    @Override
    protected boolean hasToManageStato() {
        return false;
    }

    @Override
    public String getRequestPath() {
        return "prenotazioni";
    }

    @Override
    public Serializable decodeResponse(JSONObject jo) {

        ArrayList<BookingDetails> bookings = null ;
        Logger.error("JSON",jo.toString());
        try {
            // The anonymous TypeToken subclass keeps the generic element type, which
            // ArrayList.class alone would lose, so each element becomes a BookingDetails and not a
            // map.
            Type bookingType = new TypeToken<ArrayList<BookingDetails>>() {}.getType();
            Gson gson = new Gson();
            // jo.get throws JSONException when "data" is absent. A JSON null "data" has the text
            // "null", which Gson decodes to null, while an empty array gives an empty list.
            bookings = gson.fromJson(jo.get("data").toString(), bookingType);

        } catch (JsonSyntaxException e) {
            Logger.error("***", e.getMessage());
        } catch (JSONException jex) {
            Logger.error("***", jex.getMessage());

        }
        // A null result means decoding failed, and onDone depends on exactly that signal.
        return bookings;

    }

    /**
     * A response whose "data" does not decode as a booking list goes to onFail, not to the
     * receiver as a success without bookings.
     */
    @Override
    protected void onDone(JSONObject jo) {
        // Only null counts as failure here, so a reply with "data": [] still goes to super.onDone
        // as a success with no bookings.
        if (decodeResponse(jo) == null)
            onFail(jo);
        else
            super.onDone(jo);
    }
}
