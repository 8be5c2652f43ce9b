/*
 * Finishes a rental by QR code: when the inherited scanner reports a valid code, confirmDropoff
 * builds an error dialog, a map from error codes to message resources and a map from outcomes to
 * analytics pairs, turns them into a PendingIntent, and starts ConfermaDropoffQrCodeTask with the
 * scanned code, the report, the rental id and the location extras. The outcome comes back through
 * FeedbackAlertDialog, whose handleResponse resets the rental state, clears the saved report and
 * opens the feedback screen. The dialog's second button restarts the preview and runs the whole
 * confirmation again. The user can instead switch to DropoffTargaActivity, which receives the same
 * location extras and report.
 */
package com.landadex.pista.carsharing.activity.dropoff;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AnalyticsUtil;
import com.landadex.pista.carsharing.LoadingDialogHelper;
import com.landadex.pista.carsharing.ReportForm;
import com.landadex.pista.carsharing.Segnalazione;
import com.landadex.pista.carsharing.AppStateManager;
import com.landadex.pista.carsharing.activity.FeedbackNoleggioActivity;
import com.landadex.pista.carsharing.activity.QrCodeScanActivity;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.network.FeedbackService;
import com.landadex.pista.carsharing.network.MultiButtonDialogReceiver;
import com.landadex.pista.carsharing.task.ConfermaDropoffQrCodeTask;

import java.util.HashMap;
import java.util.Map;

public class DropoffQrCodeActivity extends QrCodeScanActivity {

    private FeedbackService gateway;
    /**
     * Passed to the dialog as its listener on every confirmation.
     */
    private LoadingDialogHelper controller;
    private AppStateManager rentalManager;
    private Segnalazione report;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gateway = FeedbackService.getInstance(this);
        controller = getHelper();
        rentalManager = AppStateManager.getInstance(this);
        // Null when this screen is started from DropoffInfoActivity, which puts no SEGNALAZIONE
        // extra, so the task and the plate screen may receive a null report.
        report = (Segnalazione) getIntent().getSerializableExtra("SEGNALAZIONE");
        // confirmDropoff checks getErrorCodes for null, so scanning still works with only the local
        // messages.
        rentalManager.requestErrorCodes();
    }

    @Override
    protected String getScreenName() {
        return "dropOffQrCode";
    }

    @Override
    protected int getTextResId() {
        return R.string.qr_code_dropoff_text;
    }

    @Override
    protected int getTitleResId() {
        return R.string.qr_code_dropoff_title;
    }

    @Override
    protected void onValidCodeScanned() {
        submitScannedCode();
    }

    /**
     * Protected, so a subclass can change what a valid scan triggers; here it always confirms.
     */
    protected void submitScannedCode() {
        confirmDropoff();
    }

    private void confirmDropoff() {

        // Only restarts the camera preview, so the user can scan a different code.
        DialogInterface.OnClickListener errorOkClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                restartPreview();
            }
        };

        // Restarts the preview and calls confirmDropoff again, which builds a fresh dialog and
        // sends the same scannedCode again.
        DialogInterface.OnClickListener errorKoClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                restartPreview();
                confirmDropoff();
            }
        };

        FeedbackAlertDialog alertDialog = new FeedbackAlertDialog(R.layout.alert_call_assistance, R.string.alert_error_title,
                R.string.alert_error_text,
                errorOkClick,
                errorKoClick);

        alertDialog.setListener(controller);

        // Rebuilt on each call; these fixed messages are always set, and any codes from
        // rentalManager are passed separately.
        Map<String, Integer> errorCodes = new HashMap<String, Integer>();
        errorCodes.put("QRCODE_ERRATO", R.string.QRCODE_ERRATO);
        errorCodes.put("ONBOARD_KEY_MISSING", R.string.dropoff_vehicle_key);
        errorCodes.put("NOT_PLUGGED_IN", R.string.dropoff_vehicle_plug);
        errorCodes.put("DROPOFF_NOT_AVAILABLE", R.string.dropoff_vehicle_available);
        errorCodes.put("GLOVEBOX_NOT_LOCKED", R.string.dropoff_vehicle_glove);
        errorCodes.put("USER_FAR_AWAY_FROM_VEHICLE", R.string.pickup_error_vehicle_too_far);
        errorCodes.put("VEHICLE_NOT_CORRESPONDING", R.string.pickup_error_message_targa);
        errorCodes.put("VEHICLE_NOT_AVAILABLE", R.string.pickup_error_message);
        errorCodes.put("MISSING_PAYMENT_DATA", R.string.pickup_error_payment);
        errorCodes.put("INSOLVENT_USER", R.string.alert_text_notification_insolvent_message);
        errorCodes.put("VEHICLE_FAR_FROM_PARKINGLOT", R.string.pickup_error_deposit);

        alertDialog.setErrorMessages(errorCodes);

        // Codes are only available once the request made in onCreate has answered; until then the
        // dialog has only the fixed messages.
        if (rentalManager.getErrorCodes() != null) {
            alertDialog.setErrorCodes(rentalManager.getErrorCodes());
        }

        // Maps an outcome key to a (screen name, action) pair, here the "dropOffQrCode" screen
        // with qrOk, qrKo or NoPickup.
        Map<String, Pair<String, String>> errorPairs = new HashMap<String, Pair<String, String>>();
        errorPairs.put("OK", new Pair<String, String>("dropOffQrCode", "qrOk"));
        errorPairs.put("KO", new Pair<String, String>("dropOffQrCode", "qrKo"));
        errorPairs.put("QRCODE_ERRATO", new Pair<String, String>("dropOffQrCode", "NoPickup"));
        alertDialog.setErrorPairs(errorPairs);

        PendingIntent alertIntent = alertDialog.createPendingIntent(this);
        // handleResponse reads this recovery id for the feedback screen, so it is stored before
        // the task starts.
        rentalManager.setRecoveryRentalId(rentalManager.getRentalId());

        // Location extras default to 0 when missing, as in the screens that start this one.
        new ConfermaDropoffQrCodeTask(scannedCode, report, alertIntent, this, rentalManager.getRentalId(), getIntent().getDoubleExtra("lat", 0), getIntent().getDoubleExtra("lon", 0), getIntent().getFloatExtra("accuracy", 0)).doExecute();
    }

    @Override
    public void onInputTargaClick(View v) {
        AnalyticsUtil.getInstance().trackEventWithoutValue("P3", "Q1");
        Intent intent = new Intent(this, DropoffTargaActivity.class);
        intent.putExtra("lat", getIntent().getDoubleExtra("lat", 0));
        intent.putExtra("lon", getIntent().getDoubleExtra("lon", 0));
        intent.putExtra("accuracy", getIntent().getFloatExtra("accuracy", 0));
        intent.putExtra("SEGNALAZIONE", this.report);
        startActivity(intent);
    }


    private class FeedbackAlertDialog extends MultiButtonDialogReceiver {
        public FeedbackAlertDialog(int layoutId, int title, int message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener koClickListener) {
            super(layoutId, title, message, okListener, koClickListener);
        }

        @Override
        public void handleResponse(Context ctx, Intent intent) {
            Bundle b = new Bundle();
            // The recovery id is copied into the bundle before rentalManager.reset() runs, so the
            // feedback screen gets the value held before the reset.
            b.putLong("idNoleggioRec", rentalManager.getRecoveryRentalId());

            Logger.debug("CarSharing", "Passo la palla al Feedback");

            rentalManager.reset();
            // Clears the saved condition report through ReportForm, so the next rental does not
            // start from this one's form.
            ReportForm.clearReport(getApplicationContext());
            Intent i = new Intent(ctx, FeedbackNoleggioActivity.class);
            i.putExtras(b);
            startActivity(i);

        }

        @Override
        public void showError(Context context, Intent intent) {
            super.showError(context, intent);
        }

    }

}
