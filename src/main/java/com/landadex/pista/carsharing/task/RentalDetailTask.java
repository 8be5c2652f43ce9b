/*
 * Fetches one rental with an authenticated GET to noleggi/ followed by the rental id, and maps the
 * reply's data object to RentalDetail with Gson.
 */
package com.landadex.pista.carsharing.task;

import com.google.gson.Gson;
import com.landadex.pista.carsharing.http.HttpMethod;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.model.RentalDetail;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RentalDetailTask extends AuthenticatedRequestTask {

    private Long idRental;

    protected RentalDetailTask() {
        super(null, null);
    }

    @Override
    protected boolean hasToManageStato() {
        return false;
    }

    @Override
    protected HttpMethod getHttpMethod() {
        return HttpMethod.GET;
    }

    /**
     * String concatenation turns a null idRental into noleggi/null; id 12 gives noleggi/12.
     */
    @Override
    public String getRequestPath() {
        return "noleggi/" + idRental;
    }

    @Override
    public String getBodyParameters() {
        return null;
    }

    @Override
    public Map<String, String> getRequestParameters() {
        return null;
    }

    /**
     * Unlike RentalTask, this reads the detail from the data member. Only JSONException is caught,
     * so a Gson mapping error propagates. The raw reply and the result are both logged at error
     * level.
     */
    @Override
    public Serializable decodeResponse(JSONObject response) {

        RentalDetail result = null;

        Logger.error("JSON DETTAGLIO Rental", response.toString());

        try {

            result = new Gson().fromJson(response.getJSONObject("data").toString(), RentalDetail.class);

        } catch (JSONException e) {

            Logger.error("***", e.getMessage());
        }

        Logger.error("CarSharing", "StatoNoleggioRDT: " + result);
        return result;
    }

}
