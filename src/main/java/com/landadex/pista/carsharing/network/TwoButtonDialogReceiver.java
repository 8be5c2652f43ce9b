/*
 * Builds a failure dialog with a close button and a retry button, except when a login has expired,
 * where it restarts the app instead. showError checks isRestartEnabled and the message extra
 * first. Otherwise DialogReceiver's path resolves the message resource and calls buildErrorDialog
 * here, which passes both listeners to the retry dialog.
 */
package com.landadex.pista.carsharing.network;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.landadex.pista.carsharing.DialogFactory;
import com.landadex.pista.carsharing.activity.SplashActivity;

/**
 * DialogReceiver whose error dialog has two buttons: the first listener answers "close", the
 * second "retry".
 */
public abstract class TwoButtonDialogReceiver extends DialogReceiver {

    final DialogInterface.OnClickListener firstListener;
    final DialogInterface.OnClickListener secondListener;

    public TwoButtonDialogReceiver(int titleResId, int messageResId, DialogInterface.OnClickListener first,
                                   DialogInterface.OnClickListener second) {
        // The first listener also becomes DialogReceiver's single listener.
        super(titleResId, messageResId, first);
        this.firstListener = first;
        this.secondListener = second;
    }

    /**
     * Whether an expired login (message LOGIN_EXPIRED) restarts the app from SplashActivity
     * instead of showing the dialog.
     */
    protected boolean isRestartEnabled() {
        return true;
    }

    @Override
    public void showError(Context context, Intent intent) {
        if (isRestartEnabled() && "LOGIN_EXPIRED".equals(intent.getStringExtra("message"))) {
            Intent mainIntent = new Intent(context, SplashActivity.class);
            mainIntent.putExtra("innerReload", true);
            // NEW_TASK lets a context that is not an activity start the activity. CLEAR_TASK drops
            // the existing back stack, so the splash screen is left alone.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(mainIntent);
            // Returning here skips the error dialog entirely.
            return;
        }
        super.showError(context, intent);
    }

    @Override
    AlertDialog buildErrorDialog(Context context, int messageRes, String message) {
        // Only the resource id messageRes reaches the dialog; the resolved message string is not
        // passed on.
        return DialogFactory.createRetryDialog(context, titleResId, messageRes, firstListener, secondListener);
    }
}
