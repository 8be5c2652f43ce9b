/*
 * Runs the pickup from a typed plate. Once the base screen confirms a plate, a single location fix
 * is taken. The plate is then checked against the reservation code held in shared session state. A
 * match, or a quick tour, starts a pickup task whose result routing comes from the base class's
 * buildPendingIntent. A successful result reaches handleResult, which stores the rental id and
 * goes straight to confirmation with no separate state fetch.
 */
package com.landadex.pista.carsharing.activity.pickup;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.util.Pair;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AppStateManager;
import com.landadex.pista.carsharing.DialogFactory;
import com.landadex.pista.carsharing.StyledAlertBuilder;
import com.landadex.pista.carsharing.activity.InputTargaActivity;
import com.landadex.pista.carsharing.location.LocationCallback;
import com.landadex.pista.carsharing.location.LocationTracker;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.model.RentalDetail;
import com.landadex.pista.carsharing.network.SessionService;
import com.landadex.pista.carsharing.task.InizioPickupTargaTask;

import java.util.HashMap;
import java.util.Map;

public class PickupTargaActivity extends InputTargaActivity {
    private LocationTracker locator;
    private SessionService sessionManager;
    private AppStateManager sessionState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stopped once a fix arrives and again in onDestroy.
        locator = new LocationTracker(this, 500.0F);
        sessionManager = SessionService.getInstance(this);
        this.sessionState = AppStateManager.getInstance(this);
        // Requested for the shared session state; startPickupTask here does not pass them on to
        // the result routing.
        sessionState.requestErrorCodes();
    }

    @Override
    protected String getScreenName() {
        return "pickupPlate";
    }

    @Override
    public void onPlateConfirmed() {
        locateAndStartPickup();
    }

    protected void locateAndStartPickup() {
        LocationCallback callback = new LocationCallback() {
            @Override
            public void onLocation(Location location) {
                // Updates stop first, so a later update cannot start a second pickup.
                locator.stopLocationUpdates();
                startPickupTask(location); //inizializzo il pickup per vedere se siamo vicini
            }
            @Override
            public void onError(String message) {
                // Hides the progress shown before the request; unlike the QR screen, there is no
                // preview to restart.
                helper.hideDialog();
                Logger.debug("CarSharing", "Errore in ricezione posizione " + message);
                DialogFactory.createLocationErrorDialog(PickupTargaActivity.this, DialogFactory.createNoOpClickListener()).show();
            }
        };
        this.helper.showCheckingPosition();
        locator.requestLocation(callback);
    }

    // Dispose of LocationTracker if needed
    @Override
    public void onDestroy() {
        if (locator != null) {
            locator.stopLocationUpdates();
        }
        super.onDestroy();
    }

    private void startPickupTask(final Location location) {
        // Almost the same mapping as the QR screen, but with TARGA_ERRATA in place of
        // QRCODE_ERRATO and without VEHICLE_NOT_EXISTS.
        Map<String, Integer> errorMapping = new HashMap<>();
        errorMapping.put("TARGA_ERRATA", R.string.plate_check_again);
        errorMapping.put("USER_FAR_AWAY_FROM_VEHICLE", R.string.pickup_error_vehicle_too_far);
        errorMapping.put("VEICOLO_LONTANO_DA_DEPOSITO", R.string.alert_message_pickup_not_allowed);
        errorMapping.put("VEHICLE_NOT_CORRESPONDING", R.string.pickup_error_message_targa);
        errorMapping.put("VEHICLE_NOT_AVAILABLE", R.string.pickup_error_message);
        errorMapping.put("ONBOARD_KEY_MISSING", R.string.dropoff_vehicle_key);
        errorMapping.put("NOT_PLUGGED_IN", R.string.dropoff_vehicle_plug);
        errorMapping.put("GLOVEBOX_NOT_LOCKED", R.string.dropoff_vehicle_glove);
        errorMapping.put("MISSING_PAYMENT_DATA", R.string.pickup_error_payment);
        errorMapping.put("INSOLVENT_USER", R.string.alert_text_notification_insolvent_message);
        errorMapping.put("USER_NOT_AUTHORIZED", R.string.pickup_error_authorization);

        // The first value of each pair matches getScreenName; keys are outcome codes.
        Map<String, Pair<String, String>> errorPairs = new HashMap<>();
        errorPairs.put("OK", new Pair("pickupPlate", "Ok"));
        errorPairs.put("VEICOLO_NON_CORRISPONDENTE", new Pair("pickupPlate", "NoBook"));
        errorPairs.put("KO", new Pair("pickupPlate", "ko"));

        // The first button only closes the dialog. The second retries with the captured location,
        // so the plate check and a new pending intent run again without a new fix.
        PendingIntent pendingIntent = buildPendingIntent("PICKUP_INITIALIZED",
                R.layout.alert_call_pickup, R.string.alert_error_title, R.string.pickup_error_message_targa, errorMapping, errorPairs,
                DialogFactory.createNoOpClickListener(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startPickupTask(location);
                    }
                });
        Boolean isQuickTour = sessionState.getQuickTour() != null ? sessionState.getQuickTour() : false;
        // Needs full equality ignoring case, not the QR screen's substring match. Example:
        // reservation "ab123cd" accepts plate "AB123CD", but "AB123CDE" fails. The check runs only
        // after the location fix, so a wrong plate still waits for one.
        if((this.sessionState.getReservationCode() != null && this.sessionState.getReservationCode().equalsIgnoreCase(plateNumber)) || isQuickTour) {
            InizioPickupTargaTask task = new InizioPickupTargaTask(plateNumber, location, pendingIntent, PickupTargaActivity.this);
            task.doExecute();
        } else {
            // Progress was shown in locateAndStartPickup and must be hidden here, because no task will run
            // to hide it.
            this.helper.hideDialog();
            StyledAlertBuilder alertBuilder = new StyledAlertBuilder(PickupTargaActivity.this);
            Resources resources = getResources();
            alertBuilder.setTitle(resources.getString(R.string.alert_error_title));
            alertBuilder.setMessage("Targa inserita non corretta");
            alertBuilder.setButtonIcons(R.drawable.close_color, -1, -1);
            alertBuilder.setWideButtons(true);
            alertBuilder.setPositiveButton(resources.getString(R.string.button_close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        }
    }

    @Override
    protected void handleResult(Intent data) {
        // The success payload is a RentalDetail under the "data" extra.
        RentalDetail responseData = (RentalDetail) data.getExtras().getSerializable("data");
        Long rentalId = responseData.getRentalId();
        this.sessionState.setRentalId(rentalId);
        // Clears the shared quick-tour flag once the pickup succeeds, so the check is not skipped
        // later.
        this.sessionState.setQuickTour(false);
        // Opens confirmation at once without fetching state first; the 0L argument is not put on
        // the intent.
        this.openConfirmation(0L);
    }
    public void openConfirmation(long rentalId) {
        Intent intent = new Intent(this, PickupConfermaActivity.class);
        startActivity(intent);
    }

}
