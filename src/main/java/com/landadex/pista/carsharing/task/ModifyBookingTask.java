/*
 * Posts a booking change to prenotazioni/modifica/, with the solution field serialized by Gson as
 * the JSON body and an empty query map. decodeResponse ignores the reply and returns the request
 * path string as its result.
 */
package com.landadex.pista.carsharing.task;

import com.google.gson.Gson;
import com.landadex.pista.carsharing.http.HttpMethod;
import com.landadex.pista.carsharing.model.Solution;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ModifyBookingTask extends AuthenticatedRequestTask {

    private Solution solution;

    protected ModifyBookingTask() {
        super(null, null);
    }

    @Override
    protected boolean hasToManageStato() {
        return false;
    }

    @Override
    protected HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public String getRequestPath() {
        return "prenotazioni/modifica/";
    }

    /**
     * Gson serializes a null solution as the text null.
     */
    @Override
    public String getBodyParameters() {

        return new Gson().toJson(solution);

    }

    @Override
    public Map<String, String> getRequestParameters() {

        Map<String, String> parameters = new HashMap<>();

        return parameters;
    }

    @Override
    public Serializable decodeResponse(JSONObject response) {

        return "prenotazioni/modifica/";
    }

}
