package com.landadex.pista.carsharing.network;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.landadex.pista.carsharing.LoadingDialogHelper;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.model.ErrorCodesDictionary;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Receives a task's result through the PendingIntent made by createPendingIntent. Every result
 * first calls notifyListener, then handleResponse when the "success" extra is true, else
 * showError (with the server's "error_description" in the "message" extra). Both get the context
 * given to createPendingIntent, so they can show dialogs on that activity.
 * <p>
 * The receiver stays registered, on the application context, until unregister is called.
 */
public abstract class ResponseReceiver extends BroadcastReceiver {

    private static final AtomicInteger receiverSequence = new AtomicInteger();

    private final Set<String> registeredActions = new HashSet<String>();
    private String ownAction;
    private Context ownerContext;
    private LoadingDialogHelper loadingDialog;

    /**
     * Code-to-text maps for DialogReceiver; package-private so that subclasses in other packages
     * do not inherit the names.
     */
    Map<String, Integer> errorMessages;
    ErrorCodesDictionary errorCodes;

    public ResponseReceiver() {
    }

    public abstract void handleResponse(Context context, Intent intent);

    /**
     * Only logs the failure.
     */
    public void showError(Context context, Intent intent) {
        Logger.error("CarSharing", getClass().getSimpleName() + " failed: " + intent.getStringExtra("message"));
    }

    /**
     * Hides the loading dialog given to setListener, if any.
     */
    public void notifyListener() {
        if (loadingDialog != null) {
            loadingDialog.hideDialog();
        }
    }

    public void setListener(LoadingDialogHelper loadingDialog) {
        this.loadingDialog = loadingDialog;
    }

    public void setErrorMessages(Map<String, Integer> errorMessages) {
        this.errorMessages = errorMessages;
    }

    public void setErrorCodes(ErrorCodesDictionary errorCodes) {
        this.errorCodes = errorCodes;
    }

    /**
     * Registers this receiver for an action of its own and returns a broadcast for it.
     */
    public PendingIntent createPendingIntent(Context ctx) {
        if (ownAction == null) {
            ownAction = getClass().getName() + "." + receiverSequence.incrementAndGet();
        }
        return createPendingIntent(ctx, ownAction);
    }

    /**
     * Registers this receiver for action (once per action) and returns a broadcast for it.
     */
    public PendingIntent createPendingIntent(Context ctx, String action) {
        ownerContext = ctx;
        if (!registeredActions.contains(action)) {
            ctx.getApplicationContext().registerReceiver(this, new IntentFilter(action));
            registeredActions.add(action);
        }
        return PendingIntent.getBroadcast(ctx, 0, new Intent(action), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public boolean isRegistered() {
        return !registeredActions.isEmpty();
    }

    /**
     * Safe to call when already unregistered.
     */
    public void unregister(Context ctx) {
        if (registeredActions.isEmpty()) {
            return;
        }
        registeredActions.clear();
        try {
            ctx.getApplicationContext().unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            Logger.error("CarSharing", e.getMessage());
        }
    }

    /**
     * An "UNREGISTER" extra only unregisters the receiver.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // As on a device, a broadcast still queued when the receiver was unregistered is dropped.
        if (!isRegistered()) {
            return;
        }
        Context target = ownerContext != null ? ownerContext : context;
        if (intent.getBooleanExtra("UNREGISTER", false)) {
            unregister(target);
            return;
        }
        notifyListener();
        if (intent.getBooleanExtra("success", false)) {
            handleResponse(target, intent);
        } else {
            showError(target, intent);
        }
    }
}
