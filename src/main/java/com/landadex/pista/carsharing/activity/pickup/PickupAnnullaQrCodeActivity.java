/*
 * Lets the user end a pickup by scanning a code. When the scan base class reports a valid code,
 * the scanned value and the stored rental id are sent by AnnullaPickupQrCodeTask, and the result
 * comes back through a PendingIntent made by an inner dialog receiver. On a handled response, that
 * receiver clears the shared AppStateManager state and restarts DrawerActivity in a fresh task. On
 * failure, its two dialog buttons either restart the camera preview or send the same code again.
 * The error codes fetched in onCreate, together with a local map from server keys to string
 * resources, decide the text of those dialogs, and a separate button switches to plate entry.
 */
package com.landadex.pista.carsharing.activity.pickup;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AnalyticsUtil;
import com.landadex.pista.carsharing.AppStateManager;
import com.landadex.pista.carsharing.LoadingDialogHelper;
import com.landadex.pista.carsharing.activity.DrawerActivity;
import com.landadex.pista.carsharing.activity.QrCodeScanActivity;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.network.MultiButtonDialogReceiver;
import com.landadex.pista.carsharing.task.AnnullaPickupQrCodeTask;

import java.util.HashMap;
import java.util.Map;

public class PickupAnnullaQrCodeActivity extends QrCodeScanActivity {
    private LoadingDialogHelper controller;
    private AppStateManager stateManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This comes before super.onCreate because Android requires window features to be
        // requested before any content is set, and the base class may set content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Initialize the controller
        controller = getHelper();

        stateManager = AppStateManager.getInstance(this);
        // Error codes are requested here, before any scan. abortPickup can then attach them if
        // they have arrived by the time a code is submitted.
        stateManager.requestErrorCodes();
    }

    @Override
    protected String getScreenName() {
        return "pickupQrCodeKo";
    }

    @Override
    protected int getTextResId() {
        return R.string.qr_code_pickup_annulla_text;
    }

    @Override
    protected int getTitleResId() {
        return R.string.qr_code_pickup_title;
    }

    /**
     * Submits scannedCode as soon as a valid code is scanned.
     */
    @Override
    protected void onValidCodeScanned() {
        abortPickup();
    }

    /**
     * Each call builds a fresh receiver and PendingIntent, so a resend from the error dialog gets
     * its own. The first listener is the OK action, which restarts the preview so another code can
     * be scanned. The second is the cancel action, which calls this method again with the same
     * scannedCode.
     */
    private void abortPickup() {
        // Create the internal receiver
        PickupAnnullaQrAlert qrCodeReceiver = new PickupAnnullaQrAlert(
                R.layout.alert_call_assistance,
                R.string.alert_error_title,
                R.string.alert_error_text,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        restartPreview();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        abortPickup();
                    }
                });

        // These are the server error keys this screen expects, each mapped to the string shown for
        // it; the wrong-vehicle text is shared with the plate screen.
        Map<String, Integer> errorValues = new HashMap<>();
        errorValues.put("QRCODE_ERRATO", R.string.QRCODE_ERRATO);
        errorValues.put("VEICOLO_NON_CORRISPONDENTE", R.string.pickup_annulla_wrong_vehicle);

        // Set the error codes if available
        if (stateManager.getErrorCodes() != null)
            qrCodeReceiver.setErrorCodes(stateManager.getErrorCodes());
        qrCodeReceiver.setErrorMessages(errorValues);

        // Make the controller listen to this receiver
        qrCodeReceiver.setListener(controller);

        // Create the pending intent
        final PendingIntent pendingIntent = qrCodeReceiver.createPendingIntent(this);

        // Get the rental Id
        final Long rentalId = stateManager.getRentalId();

        // Execute the task
        final AnnullaPickupQrCodeTask
                task = new AnnullaPickupQrCodeTask(scannedCode, rentalId, pendingIntent, this);
        task.doExecute();
    }

    /**
     * Plate entry is another way to end the same pickup. This screen is started without flags, so
     * it stays below it in the task.
     */
    @Override
    public void onInputTargaClick(View v) {
        AnalyticsUtil.getInstance().trackEventWithoutValue("P2", "P4");
        Intent intent = new Intent(PickupAnnullaQrCodeActivity.this, PickupAnnullaTargaActivity.class);
        startActivity(intent);
    }

    private class PickupAnnullaQrAlert extends MultiButtonDialogReceiver {

        public PickupAnnullaQrAlert(int layoutResourceId, int titleResourceId, int messageResourceId, final DialogInterface.OnClickListener onOkListener, DialogInterface.OnClickListener onCancelClickListener) {
            super(layoutResourceId, titleResourceId, messageResourceId, onOkListener, onCancelClickListener);
        }

        /**
         * This runs on a handled response. stateManager.reset() runs before DrawerActivity starts,
         * and NEW_TASK|CLEAR_TASK removes every activity of the cancel flow from the task, so back
         * cannot return into it.
         */
        @Override
        public void handleResponse(Context context, Intent intent) {
            Logger.debug("CarSharing", "Passo la palla alla prossima activity");
            Intent drawerIntent = new Intent(context, DrawerActivity.class);
            drawerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            stateManager.reset();
            startActivity(drawerIntent);
        }
    }

}
