/*
 * Creates one shared SessionService on the first getInstance call and keeps the AppStateManager
 * for the Context given then; it sends no requests itself.
 */
package com.landadex.pista.carsharing.network;

import android.content.Context;

import com.landadex.pista.carsharing.AppStateManager;

public class SessionService extends ServiceBase {

    protected static SessionService instance = null;
    private AppStateManager appState;

    public SessionService(Context context) {
        super(context);
        this.appState = AppStateManager.getInstance(context);
    }

    public static SessionService getInstance(Context context) {
        if(instance == null){
            instance = new SessionService(context);
        }
        return instance;
    }

}
