/*
 * Fetches the error-code dictionary with an authenticated GET to dictionary/2, with no query
 * parameters and no body. The JSON reply is turned into an ErrorCodesDictionary through Gson. The
 * base request task calls the getters to build the request, then hands the parsed reply to
 * decodeResponse.
 */
package com.landadex.pista.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;

import com.google.gson.Gson;
import com.landadex.pista.carsharing.http.HttpMethod;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.model.ErrorCodesDictionary;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONObject;

public class ErrorCodesDictionaryTask extends AuthenticatedRequestTask {

    public ErrorCodesDictionaryTask(PendingIntent pIntent, Context context) {
        super(pIntent, context);
    }

    @Override
    protected boolean hasToManageStato() {
        return false;
    }

    @Override
    protected HttpMethod getHttpMethod() {
        return HttpMethod.GET;
    }

    @Override
    public String getRequestPath() {
        return "dictionary/2";
    }

    @Override
    public Map<String, String> getRequestParameters() {
        return null;
    }

    @Override
    public String getBodyParameters() {
        return null;
    }

    /**
     * The whole reply object is re-serialized to text and mapped by Gson. Any failure is logged
     * and null is returned, never a partly filled dictionary.
     */
    @Override
    public Serializable decodeResponse(JSONObject response) {

        ErrorCodesDictionary result = null;
        try {

            result = new Gson().fromJson(response.toString(), ErrorCodesDictionary.class);

        } catch (Exception e) {
            Logger.error("***", e.getMessage());
        }


        return result;

    }
}
