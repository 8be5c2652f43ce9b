package com.landadex.pista.carsharing.network;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.landadex.pista.carsharing.DialogFactory;

/**
 * Two-button error dialog ("close" and "retry") that also shows a layout with a link to call
 * the assistance centre (alert_call_assistance, alert_call_pickup, alert_call_pickup_retry).
 */
public abstract class MultiButtonDialogReceiver extends TwoButtonDialogReceiver {

    private final int layoutResId;

    public MultiButtonDialogReceiver(int layoutResId, int titleResId, int messageResId,
                                     DialogInterface.OnClickListener ok, DialogInterface.OnClickListener retry) {
        super(titleResId, messageResId, ok, retry);
        this.layoutResId = layoutResId;
    }

    @Override
    AlertDialog buildErrorDialog(Context context, int messageRes, String message) {
        return DialogFactory.createCallAssistanceErrorDialog(context, layoutResId, titleResId, messageRes,
                firstListener, secondListener);
    }
}
