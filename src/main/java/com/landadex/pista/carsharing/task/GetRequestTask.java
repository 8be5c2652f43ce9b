/*
 * Deprecated base for GET tasks: makeRequest always sends an authorized GET through the ApiClient
 * singleton to the subclass path. The body is null and the query map comes from the subclass,
 * which only has to supply getRequestParameters here.
 */
package com.landadex.pista.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;

import com.landadex.pista.carsharing.http.ApiClient;
import com.landadex.pista.carsharing.http.HttpMethod;

import java.util.Map;

import org.json.JSONObject;

@Deprecated
public abstract class GetRequestTask extends RequestTask {

    public GetRequestTask(PendingIntent pIntent, Context context) {
        super(pIntent, context);
    }

    public abstract Map<String, String> getRequestParameters();

    @Override
    protected JSONObject makeRequest() throws Exception {

        return ApiClient.getInstance(context)
                .sendAuthorizedRequest(HttpMethod.GET, getRequestPath(), null,
                        getRequestParameters());

    }

}
