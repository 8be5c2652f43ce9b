/*
 * Shown after the wait that follows a retry from the pickup form, this screen asks the user
 * whether the car opened. Go shows a toast and restarts DrawerActivity in a new task without
 * touching AppStateManager. Retry sends RetryPickupTask again. The receiver that handles its
 * response unregisters itself, then calls onAlertResolved, which opens WaitActivity forwarding to
 * PickupConfermaRetryActivity. A call-assistance link dials the call center, and back only shows a
 * toast.
 */
package com.landadex.pista.carsharing.activity.pickup;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AnalyticsUtil;
import com.landadex.pista.carsharing.CallCenterHelper;
import com.landadex.pista.carsharing.DialogFactory;
import com.landadex.pista.carsharing.LinkStyler;
import com.landadex.pista.carsharing.LoadingDialogHelper;
import com.landadex.pista.carsharing.activity.BaseActivity;
import com.landadex.pista.carsharing.activity.DrawerActivity;
import com.landadex.pista.carsharing.network.MultiButtonDialogReceiver;
import com.landadex.pista.carsharing.task.RetryPickupTask;

public class PickupConfermaAperturaActivity extends BaseActivity {

    private LoadingDialogHelper controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pickup_conferma_apertura);

        controller = getHelper();

        highlightCallAssistanceLink();
    }

    private void highlightCallAssistanceLink() {
        TextView textView = (TextView) findViewById(R.id.pickup_conferma_unlock_text_bottom);
        // The resource is parsed with Html.fromHtml, so its markup shows as styled text. The link
        // phrase passed to LinkStyler below is the fixed English "Call assistance" rather than a
        // string resource.
        textView.setText(Html.fromHtml(getResources().getString(R.string.pickup_conferma_apertura_bottom)));

        // Assign listener
        LinkStyler.highlightText(textView, "Call assistance", getResources().getColor(R.color.main_color),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCallAssistanceClick();
                    }
                });
    }

    private void onCallAssistanceClick() {
        AnalyticsUtil.getInstance().trackEventWithoutValue("P2", "call");
        CallCenterHelper.dialCallCenter(this, this);
    }

    public void onRetryButtonClick(View v) {
        AnalyticsUtil.getInstance().trackEventWithoutValue("P2", "retry");

        retryPickup();
    }

    /**
     * Going on leaves the rental state as it is. The toast is created before navigateToDrawer,
     * whose NEW_TASK|CLEAR_TASK flags remove this screen and the ones under it.
     */
    public void onGoButtonClick(View v) {
        AnalyticsUtil.getInstance().trackEventWithoutValue("P2", "go");
        showGoToast();
        navigateToDrawer();
    }

    private void showGoToast() {
        Toast.makeText(this, R.string.pickup_conferma_toast_text, Toast.LENGTH_LONG).show();
    }

    @Override
    protected String getScreenName() {
        return "pickupConfirmUnlockCar";
    }

    @Override
    public void onBackPressed() {
        Toast.makeText(this, R.string.cannot_cancel, Toast.LENGTH_LONG).show();
    }

    private void navigateToDrawer() {
        Intent intent = new Intent(this, DrawerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);
    }

    /**
     * The alert's cancel button calls this again with a new receiver, and its OK button does
     * nothing. Any handled response goes on through onAlertResolved.
     */
    private void retryPickup() {
        // Have one receiver for all alerts
        final DrawerAlert alertReceiver = new DrawerAlert(R.layout.alert_call_pickup_retry,
                R.string.alert_error_title, R.string.alert_message_problems_occurred,
                DialogFactory.createNoOpClickListener(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        retryPickup();
                    }
                });

        // Make the controller listen to the alert receiver
        alertReceiver.setListener(controller);

        // Create the retry pending intent
        PendingIntent retryIntent = alertReceiver.createPendingIntent(this);

        // The rental id is read from the inherited session, not from AppStateManager as on the
        // form screen.
        final RetryPickupTask task = new RetryPickupTask(session.getRentalId(), retryIntent, this);
        task.doExecute();
    }

    /**
     * Every resolved response leads, after the wait the server gave (in seconds), to the screen
     * that offers to go on or to end the pickup.
     */
    public void onAlertResolved(long timeoutSeconds) {
        Intent wait = new Intent(this, WaitActivity.class);
        // The seconds become milliseconds; for example, 45 is sent as 45000.
        wait.putExtra("timeout", timeoutSeconds * 1000L);
        wait.putExtra("forwardIntent", new Intent(this, PickupConfermaRetryActivity.class));
        startActivity(wait);
    }

    private class DrawerAlert extends MultiButtonDialogReceiver {

        public DrawerAlert(int layoutResourceId, int titleResourceId, int messageResourceId, final DialogInterface.OnClickListener onOkListener, DialogInterface.OnClickListener onCancelClickListener) {
            super(layoutResourceId, titleResourceId, messageResourceId, onOkListener, onCancelClickListener);
        }

        @Override
        public void handleResponse(Context context, Intent intent) {
            // Each retry registers a new receiver, so each one leaves after its own result.
            unregister(context);

            // The data extra must be a Long. A null extra throws NullPointerException when
            // unboxed, and another type throws ClassCastException.
            long timeoutSeconds = (long) intent.getSerializableExtra("data");

            onAlertResolved(timeoutSeconds);
        }

        /**
         * The error path also unregisters first. That way, neither a result nor an error leaves
         * this receiver registered when the dialog's retry creates the next one.
         */
        @Override
        public void showError(Context context, Intent intent) {
            unregister(context);
            super.showError(context, intent);
        }
    }
}
