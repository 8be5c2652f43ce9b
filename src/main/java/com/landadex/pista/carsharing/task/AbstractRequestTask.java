package com.landadex.pista.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;

import com.landadex.pista.carsharing.http.ApiClient;
import com.landadex.pista.carsharing.http.HttpMethod;

import java.util.Map;

/**
 * Base of the tasks that describe their request (method, path, body, query) and are started
 * with doExecute. apiClient is the shared ApiClient that sends it.
 */
public abstract class AbstractRequestTask extends RequestTask {

    protected ApiClient apiClient;

    public AbstractRequestTask(PendingIntent pIntent, Context ctx) {
        super(pIntent, ctx);
        this.apiClient = ApiClient.getInstance(ctx);
    }

    protected abstract HttpMethod getHttpMethod();

    /**
     * JSON text sent as the body of POST and PUT, or null for none.
     */
    public abstract String getBodyParameters();

    /**
     * Query parameters, URL-encoded by ApiClient; null or empty for none.
     */
    public abstract Map<String, String> getRequestParameters();

    protected abstract boolean hasToManageStato();

    public abstract void doExecute();
}
