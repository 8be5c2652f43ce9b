package com.landadex.pista.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;

import org.json.JSONObject;

/**
 * Request sent without a session (registration, password reset, public configuration), so it
 * runs at once and never waits for a login.
 */
public abstract class AnonymousRequestTask extends AbstractRequestTask {

    public AnonymousRequestTask(PendingIntent pIntent, Context ctx) {
        super(pIntent, ctx);
    }

    @Override
    protected JSONObject makeRequest() throws Exception {
        return apiClient.sendRequest(getHttpMethod(), getRequestPath(), getBodyParameters(), getRequestParameters());
    }

    @Override
    public void doExecute() {
        this.execute();
    }
}
