package com.landadex.pista.carsharing.network;

import android.content.Context;

import com.landadex.pista.carsharing.LoginRequestHandler;
import com.landadex.pista.carsharing.http.ApiClient;

/**
 * Base of the services. apiClient is the shared ApiClient, which holds the OAuth session;
 * loginHandler is the handler that started the service's latest task, so that task's
 * onCancelled can unregister it.
 */
public abstract class ServiceBase {

    protected Context context;
    protected LoginRequestHandler loginHandler;
    protected ApiClient apiClient;

    public ServiceBase(Context context) {
        this.context = context;
        this.apiClient = ApiClient.getInstance(context);
    }
}
