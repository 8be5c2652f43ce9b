/*
 * Creates a booking, or modifies an existing one when an id is given, by POSTing the Solution
 * serialized with Gson. The path is fixed in the constructor: a null id gives "prenotazioni/",
 * while id 7 gives "prenotazioni/modifica/7". decodeResponse returns that path string rather than
 * anything read from the reply.
 */
package com.landadex.pista.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;

import com.google.gson.Gson;
import com.landadex.pista.carsharing.http.HttpMethod;
import com.landadex.pista.carsharing.model.Solution;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CreateBookingTask extends AuthenticatedRequestTask {

    private Solution solution ;

    private Long id;

    /**
     * This initial value is always overwritten by the constructor's choice.
     */
    private String requestPath = "prenotazioni/";

    public CreateBookingTask(PendingIntent pendingIntent, Context ctx,Solution solution,Long id) {
        super(pendingIntent, ctx);
        this.solution = solution;
        this.id = id ;
        requestPath = id==null? "prenotazioni/" : "prenotazioni/modifica/"+id;
    }

    @Override
    protected HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public String getBodyParameters() {
        return new Gson().toJson(solution);
    }

    @Override
    public Map<String, String> getRequestParameters() {
        // An empty map rather than null, so no query parameters are sent.
        return new HashMap<String,String>();
    }

    @Override
    protected boolean hasToManageStato() {
        return false;
    }

    @Override
    public String getRequestPath() {
        return requestPath;
    }

    @Override
    public Serializable decodeResponse(JSONObject jo) {

        // The reply content is ignored, and the result is the path chosen in the constructor.
        return requestPath ;
    }
}
