package com.landadex.pista.carsharing.core;

import android.content.Context;

import com.landadex.pista.carsharing.AppStateManager;
import com.landadex.pista.carsharing.AuthToken;
import com.landadex.pista.carsharing.http.ApiClient;

/**
 * Read-only view of the signed-in session for the portal hand-off: the portal URL from the
 * stored company settings and the OAuth session that ApiClient holds.
 */
public class SessionManager {

    private static SessionManager instance;

    private final Context context;

    private SessionManager(Context context) {
        this.context = context;
    }

    public static SessionManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new SessionManager(ctx.getApplicationContext());
        }
        return instance;
    }

    /**
     * Needs the company settings saved at start-up (clientInformation.portalUrl).
     */
    public String getPortalUrl() {
        return AppStateManager.getInstance(context).loadContextApp().getClientInformation().getPortalUrl();
    }

    /**
     * Null when no one is signed in.
     */
    public AuthToken getSession() {
        return ApiClient.getInstance(context).getSession();
    }
}
