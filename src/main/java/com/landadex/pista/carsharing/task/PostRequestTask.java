/*
 * Deprecated base for POST tasks: makeRequest always sends an authorized POST through the
 * ApiClient singleton to the subclass path. It passes the subclass body string and query map. The
 * getters are evaluated as arguments from left to right: path, then body, then parameters.
 */
package com.landadex.pista.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;

import com.landadex.pista.carsharing.http.ApiClient;
import com.landadex.pista.carsharing.http.HttpMethod;

import java.util.Map;

import org.json.JSONObject;

@Deprecated
public abstract class PostRequestTask extends RequestTask {

    public PostRequestTask(PendingIntent pIntent, Context context) {
        super(pIntent, context);
    }

    public abstract Map<String, String> getRequestParameters();

    public abstract String getBodyParameters();

    @Override
    protected JSONObject makeRequest() throws Exception {

        return ApiClient.getInstance(context)
                .sendAuthorizedRequest(HttpMethod.POST, getRequestPath(), getBodyParameters(),
                        getRequestParameters());

    }

}
