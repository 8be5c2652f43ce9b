/*
 * Builds the app's alert dialogs on StyledAlertBuilder from string resources and caller listeners.
 * Each factory method sets title, message and buttons and returns the created dialog without
 * showing it, except createNewBookingConfirmDialog, which shows its dialog itself and returns
 * null. Callers must call show() on every other result and must not use the return value of that
 * one.
 */
package com.landadex.pista.carsharing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.targatelematics.whitelabel.carsharing.R;

public class DialogFactory {

    /**
     * The title comes from a resource while the message is a runtime string; the single close
     * button runs the given listener.
     */
    public static AlertDialog createTitleMessageDialog(Context context, int resTitle, String message, DialogInterface.OnClickListener listener) {
        StyledAlertBuilder builder = new StyledAlertBuilder(context);
        builder.setWideButtons(true);
        builder
                .setTitle(resTitle)
                .setMessage(message)
                .setPositiveButton(R.string.button_close, listener);
        return builder.create();
    }

    public static AlertDialog createLocationErrorDialog(Context context, DialogInterface.OnClickListener listener) {
        StyledAlertBuilder builder = new StyledAlertBuilder(context);
        builder.setWideButtons(true);
        builder
                .setTitle(R.string.unable_to_acquire_location_title)
                .setMessage(R.string.unable_to_acquire_location)
                .setPositiveButton(R.string.button_close, listener);
        return builder.create();
    }

    public static AlertDialog createLicenseExpiredDialog(Context context) {
        StyledAlertBuilder builder = new StyledAlertBuilder(context);
        builder.setWideButtons(true);
        builder.setMessage(R.string.license_expired_message)
                .setTitle(R.string.attention_title)
                .setPositiveButton(R.string.button_ok, null);
        return builder.create();
    }

    /**
     * A fixed minor-issue title and message from resources with one close button that runs
     * listener.
     */
    public static AlertDialog createRoadAssistanceDialog(Context context, DialogInterface.OnClickListener listener) {
        StyledAlertBuilder builder = new StyledAlertBuilder(context);
        builder.setWideButtons(true);
        builder
                .setTitle(R.string.road_assistance_minor_issue_alert_title)
                .setMessage(R.string.road_assistance_minor_issue_alert_message)
                .setPositiveButton(R.string.button_close, listener);

        return builder.create();
    }

    /**
     * No wide-button option and no message: the confirmation text is the title, with a call button
     * running the listener and a cancel button whose listener does nothing.
     */
    public static AlertDialog createCallAssistanceConfirmDialog(Context context, DialogInterface.OnClickListener listener) {
        StyledAlertBuilder builder = new StyledAlertBuilder(context);
        builder.setTitle(R.string.confirm_call_assistance_alert_message)
                .setPositiveButton(R.string.button_call, listener)
                .setNegativeButton(R.string.button_cancel, createNoOpClickListener());
        return builder.create();
    }

    public static AlertDialog createCo2AlertDialog(Context context) {
        StyledAlertBuilder builder = new StyledAlertBuilder(context);
        builder.setTitle(R.string.co2_alert_title)
                .setMessage(R.string.co2_alert_text)
                .setPositiveButton(R.string.button_close, createNoOpClickListener());
        return builder.create();
    }

    /**
     * Same as createResourceListenerDialog, but the close button gets no listener.
     */
    public static AlertDialog createResourceMessageDialog(Context context, int resTitle, int resMessage) {
        StyledAlertBuilder builder = new StyledAlertBuilder(context);
        builder.setWideButtons(true);
        builder
                .setMessage(resMessage)
                .setTitle(resTitle)
                .setPositiveButton(R.string.button_close, null);
        return builder.create();
    }

    /**
     * Counterpart of createTitleMessageDialog; both build the same title, string message and
     * listener-driven close button.
     */
    public static AlertDialog createTitleMessageListenerDialog(Context context, int resTitle, String message, DialogInterface.OnClickListener listener) {
        StyledAlertBuilder builder = new StyledAlertBuilder(context);
        builder.setWideButtons(true);
        builder
                .setMessage(message)
                .setTitle(resTitle)
                .setPositiveButton(R.string.button_close, listener);
        return builder.create();
    }

    public static AlertDialog createResourceListenerDialog(Context context, int resTitle, int resMessage, DialogInterface.OnClickListener listener) {
        StyledAlertBuilder builder = new StyledAlertBuilder(context);
        builder.setWideButtons(true);
        builder
                .setMessage(resMessage)
                .setTitle(resTitle)
                .setPositiveButton(R.string.button_close, listener);
        return builder.create();
    }

    /**
     * Close is the negative button and retry the positive one, each with its own listener; no
     * wide-button option is set.
     */
    public static AlertDialog createRetryDialog(Context context, int resTitle, int resMessage,
                                                DialogInterface.OnClickListener listenerNeg,
                                                DialogInterface.OnClickListener listenerPos) {
        StyledAlertBuilder builder = new StyledAlertBuilder(context);
        builder
                .setMessage(resMessage)
                .setTitle(resTitle)
                .setNegativeButton(R.string.button_close, listenerNeg)
                .setPositiveButton(R.string.button_retry, listenerPos);
        return builder.create();
    }

    /**
     * resLayout must contain a TextView with id alert_error_call_assistance_btn, since the call
     * link is attached to it; the inflated layout becomes the dialog's custom view.
     */
    public static AlertDialog createCallAssistanceErrorDialog(final Context context, int resLayout,
                                                              int resTitle, int resMessage,
                                                              DialogInterface.OnClickListener listenerNeg,
                                                              DialogInterface.OnClickListener listenerPos) {
        // Inflated with a null parent because the view is handed to the builder rather than added
        // to a view group.
        View view = LayoutInflater.from(context).inflate(resLayout, null);
        TextView callBtn = (TextView) view.findViewById(R.id.alert_error_call_assistance_btn);
        StyledAlertBuilder builder = new StyledAlertBuilder(context);
        builder
                .setTitle(resTitle)
                .setMessage(resMessage)
                .setNegativeButton(R.string.button_close, listenerNeg)
                .setPositiveButton(R.string.button_retry, listenerPos)
                .setView(view);
        // Created before the link is set up so that the click listener below can capture the
        // dialog and cancel it.
        final AlertDialog dialog = builder.create();
        Resources res = context.getResources();
        // The label_for_call text, the main color and a click listener are passed to
        // LinkStyler.highlightText for the call view.
        LinkStyler.highlightText(
                callBtn,
                res.getString(R.string.label_for_call),
                res.getColor(R.color.main_color),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The dialog is cancelled first, then the call flow starts on the
                        // activity that shows the dialog.
                        dialog.cancel();
                        // The cast needs the context passed to createCallAssistanceErrorDialog to
                        // be an Activity; any other Context throws ClassCastException here on tap.
                        CallCenterHelper.dialCallCenter(context, (Activity) context);
                    }
                });

        return dialog;
    }

    /**
     * Gives a button an explicit listener that does nothing, for buttons that need no action of
     * their own.
     */
    public static DialogInterface.OnClickListener createNoOpClickListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        };
    }

    /**
     * The message is parsed as HTML, and the same string resource serves as the title and as the
     * confirm button, which runs action.
     */
    public static AlertDialog createNewBookingConfirmDialog(Context context, final DialogInterface.OnClickListener action, String message) {
        StyledAlertBuilder builder = new StyledAlertBuilder(context);

        final Resources res = context.getResources();

        builder
                .setTitle(res.getString(R.string.label_new_booking_confirm));
        builder.setMessage(Html.fromHtml(message));
        builder.setPositiveButton(
                res.getString(R.string.label_new_booking_confirm), action);
        builder
                .setNegativeButton(
                        res.getString(R.string.label_new_booking_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();

        return null;
    }
}
