/*
 * Handles the drop-off path where the user types the plate instead of scanning: when the inherited
 * input screen confirms a plate, confirmDropoff builds the error-message and analytics maps, asks
 * buildPendingIntent for the result intent under "DROPOFF_CONFIRMED", and starts
 * ConfermaDropoffTargaTask with plateNumber, the report and the location extras. The inherited
 * screen delivers the result to handleResult, which opens the feedback screen with the recovery
 * rental id, resets the rental state and finishes. The report and location extras arrive from
 * DropoffQrCodeActivity.onInputTargaClick.
 */
package com.landadex.pista.carsharing.activity.dropoff;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AppStateManager;
import com.landadex.pista.carsharing.DialogFactory;
import com.landadex.pista.carsharing.Segnalazione;
import com.landadex.pista.carsharing.activity.FeedbackNoleggioActivity;
import com.landadex.pista.carsharing.activity.InputTargaActivity;
import com.landadex.pista.carsharing.task.ConfermaDropoffTargaTask;

import java.util.HashMap;
import java.util.Map;

public class DropoffTargaActivity extends InputTargaActivity {

    private AppStateManager rentalManager;
    private Segnalazione report;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rentalManager = AppStateManager.getInstance(this);
        // Null when the starting intent has no SEGNALAZIONE extra; it is passed to the task as is.
        report = (Segnalazione) getIntent().getSerializableExtra("SEGNALAZIONE");
        // Unlike the QR screen, the codes fetched here are not added to the messages built in
        // confirmDropoff.
        rentalManager.requestErrorCodes();
    }

    @Override
    protected String getScreenName() {
        return "dropOffPlate";
    }

    @Override
    public void onPlateConfirmed() {
        confirmDropoff();
    }

    /**
     * This builds the messages and the result intent, then sends the confirmation with the current
     * plateNumber. A retry calls it again.
     */
    private void confirmDropoff() {

        // Same codes as the QR screen except that TARGA_ERRATA replaces QRCODE_ERRATO and asks the
        // user to check the plate.
        Map<String, Integer> errorCodes = new HashMap<String, Integer>();
        errorCodes.put("TARGA_ERRATA", R.string.plate_check_again);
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

        // Each outcome maps to a (screen name, action) pair under "dropOffPlate".
        Map<String, Pair<String, String>> errorPairs = new HashMap<String, Pair<String, String>>();
        errorPairs.put("OK", new Pair<String, String>("dropOffPlate", "Ok"));
        errorPairs.put("TARGA_ERRATA", new Pair<String, String>("dropOffPlate", "NoPickup"));
        errorPairs.put("KO", new Pair<String, String>("dropOffPlate", "Ko"));


        // Does nothing, so closing the dialog leaves the user on the plate input to correct the
        // number.
        DialogInterface.OnClickListener koClick = DialogFactory.createNoOpClickListener();

        DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                confirmDropoff();
            }
        };

        PendingIntent alertIntent = buildPendingIntent("DROPOFF_CONFIRMED",
                R.layout.alert_call_assistance,
                R.string.alert_error_title,
                R.string.pickup_error_message_targa,
                errorCodes,
                errorPairs,
                koClick,
                okClick);

        // Unlike the QR task, no rental id is passed here; the location extras default to 0 when
        // missing.
        new ConfermaDropoffTargaTask(plateNumber, report, alertIntent, this, getIntent().getDoubleExtra("lat", 0), getIntent().getDoubleExtra("lon", 0), getIntent().getFloatExtra("accuracy", 0)).doExecute();
    }

    @Override
    protected void handleResult(Intent result) {
        Bundle b = new Bundle();
        // The recovery id is read before rentalManager.reset() runs; it is the one stored by the
        // QR screen before it handed off.
        b.putLong("idNoleggioRec", rentalManager.getRecoveryRentalId());

        rentalManager.reset();
        Intent i = new Intent(this, FeedbackNoleggioActivity.class);
        i.putExtras(b);
        startActivity(i);
        // Finishing removes the plate screen, so going back from feedback does not return to it.
        finish();

    }
}
