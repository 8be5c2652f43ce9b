/*
 * Runs the pickup for a scanned QR code by chaining asynchronous requests whose results come back
 * through pending intents, each routed to a fresh inner receiver. All screens share one
 * AppStateManager singleton, which supplies the reservation code, the quick-tour flag and the
 * server error codes, and which receives the rental id and the fetched state. The helper from the
 * base screen shows progress while a fix is taken and is the listener of both receivers. Every
 * failure ends in a dialog whose buttons resume scanning, retry the pickup, or close the screen.
 */
package com.landadex.pista.carsharing.activity.pickup;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AnalyticsUtil;
import com.landadex.pista.carsharing.AppStateManager;
import com.landadex.pista.carsharing.DialogFactory;
import com.landadex.pista.carsharing.StyledAlertBuilder;
import com.landadex.pista.carsharing.activity.QrCodeScanActivity;
import com.landadex.pista.carsharing.location.LocationCallback;
import com.landadex.pista.carsharing.location.LocationTracker;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.model.RentalDetail;
import com.landadex.pista.carsharing.network.DialogReceiver;
import com.landadex.pista.carsharing.network.MultiButtonDialogReceiver;
import com.landadex.pista.carsharing.network.SessionService;
import com.landadex.pista.carsharing.network.SettingsService;
import com.landadex.pista.carsharing.task.InizioPickupQrCodeTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Pickup by scanning the car's QR code. The flow runs in this order: check the code against the
 * reservation, get one location fix, start the pickup task, store the returned rental id, fetch
 * the state, then open the confirmation screen.
 */
public class PickupQrCodeActivity extends QrCodeScanActivity {
    /**
     * Stopped as soon as a fix arrives and again in onDestroy, so location updates outlive neither
     * the request nor the screen.
     */
    private LocationTracker locator;
    private SessionService sessionManager;
    /**
     * Shared session singleton: read for the reservation code, the quick-tour flag and the error
     * codes; written with the rental id, the quick-tour reset, the fetched state and a cleared
     * vehicle.
     */
    private AppStateManager sessionState;
    private PickupDataReceiver stateReceiver;
    private SettingsService settingsService;
    /**
     * Replaced on every attempt, including retries, so it always refers to the latest task.
     */
    private InizioPickupQrCodeTask pickupTask;


    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        locator = new LocationTracker(this, 500.0F);
        sessionManager = SessionService.getInstance(this);
        // The same helper shows the checking-position progress, hides it on a location error, and
        // is passed to both receivers as their listener.
        helper = this.getHelper();
        sessionState = AppStateManager.getInstance(this);
        // Requested here so the codes may already be loaded when startPickupTask runs. That method
        // checks for null before using them.
        sessionState.requestErrorCodes();
    }

    @Override
    protected String getScreenName() {
        return "pickupQrCode";
    }

    @Override
    protected int getTextResId() {
        return R.string.qr_code_pickup_text;
    }

    @Override
    protected int getTitleResId() {
        return R.string.qr_code_pickup_title;
    }

    /**
     * The scan is accepted if it contains the reservation code as a substring; exact equality is
     * not required. An empty or null reservation code never matches. A quick tour skips the check
     * entirely; a null quick-tour flag counts as false.
     */
    @Override
    protected void onValidCodeScanned() {
        String reservationCode = sessionState.getReservationCode();
        Boolean isQuickTour = sessionState.getQuickTour() != null ? sessionState.getQuickTour() : false;
        // Example: reservation code "AB12" and scanned text "XYZ-AB12-1" pass because of contains.
        // With reservation code null or "", only a quick tour gets through.
        if((reservationCode != null && reservationCode.length() > 0 && scannedCode.contains(reservationCode)) || isQuickTour) {
            locateAndStartPickup();
        } else {
            // Mismatch path: no location or network request is made. Closing the dialog restarts
            // the preview so the user can scan again.
            StyledAlertBuilder alertBuilder = new StyledAlertBuilder(PickupQrCodeActivity.this);
            Resources resources = getResources();
            alertBuilder.setTitle(resources.getString(R.string.alert_error_title));
            alertBuilder.setMessage("Il qrCode non corrisponde a quello dell'auto selezionata");
            alertBuilder.setButtonIcons(R.drawable.close_color, -1, -1);
            alertBuilder.setWideButtons(true);
            alertBuilder.setPositiveButton(resources.getString(R.string.button_close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    restartPreview();
                    dialog.dismiss();
                }
            }).show();
        }
    }

    @Override
    public void onInputTargaClick(View v) {
        AnalyticsUtil.getInstance().trackEventWithoutValue("Q", "Q1");
        // Switches to manual plate entry without finishing this screen, so it stays on the back
        // stack.
        Intent targaIntent = new Intent(this, PickupTargaActivity.class);
        startActivity(targaIntent);
    }

    /**
     * Progress is shown before the location request. This method hides it only on a location
     * error; on success it stays up while the pickup task runs.
     */
    protected void locateAndStartPickup() {
        LocationCallback callback = new LocationCallback() {
            @Override
            public void onLocation(Location location) {
                // Updates stop before the task starts, so any later update cannot start a second
                // pickup from the same request.
                locator.stopLocationUpdates();
                startPickupTask(location); //inizializzo il pickup per vedere se siamo vicini
            }
            @Override
            public void onError(String message) {
                helper.hideDialog();
                Logger.debug("CarSharing", "Errore in ricezione posizione " + message);
                // After a location failure the preview restarts so the user can scan again before
                // the error dialog is dismissed.
                restartPreview();
                DialogFactory.createLocationErrorDialog(PickupQrCodeActivity.this, DialogFactory.createNoOpClickListener()).show();
            }
        };
        this.helper.showCheckingPosition();
        locator.requestLocation(callback);
    }

    /**
     * Starts the pickup task for the scanned code and the given location.
     * The first button only resumes scanning. The second retries with the same location and does
     * not request a new fix.
     */
    private void startPickupTask(Location location) {
        // A new receiver is built for each attempt. The retry button calls this method again with
        // the captured location, which builds a new receiver and a new task.
        RentalIdReceiver rentalIdReceiver = new RentalIdReceiver(R.layout.alert_call_pickup,
                R.string.pickup_error_title, R.string.pickup_error_message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        restartPreview();
                    }
                }
                , new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                restartPreview();
                startPickupTask(location);
            }
        }
        );
        // Maps server error codes to the string resources the receiver uses for its dialog text.
        // Unlike the plate screen, it includes QRCODE_ERRATO and VEHICLE_NOT_EXISTS.
        Map<String, Integer> errorMapping = new HashMap<>();
        errorMapping.put("QRCODE_ERRATO", R.string.QRCODE_ERRATO);
        errorMapping.put("VEICOLO_LONTANO_DA_DEPOSITO", R.string.alert_message_pickup_not_allowed);
        errorMapping.put("VEHICLE_NOT_AVAILABLE", R.string.pickup_error_message);
        errorMapping.put("ONBOARD_KEY_MISSING", R.string.dropoff_vehicle_key);
        errorMapping.put("NOT_PLUGGED_IN", R.string.dropoff_vehicle_plug);
        errorMapping.put("GLOVEBOX_NOT_LOCKED", R.string.dropoff_vehicle_glove);
        //messaggio quando la posizione dell'utente è lontana dal veicolo
        errorMapping.put("USER_FAR_AWAY_FROM_VEHICLE", R.string.pickup_error_vehicle_too_far);
        errorMapping.put("VEHICLE_NOT_CORRESPONDING", R.string.pickup_error_message_targa);
        errorMapping.put("MISSING_PAYMENT_DATA", R.string.pickup_error_payment);
        errorMapping.put("INSOLVENT_USER", R.string.alert_text_notification_insolvent_message);
        errorMapping.put("USER_NOT_AUTHORIZED", R.string.pickup_error_authorization);
        errorMapping.put("VEHICLE_NOT_EXISTS", R.string.pickup_error_notexist);


        rentalIdReceiver.setErrorMessages(errorMapping);

        // Keys are outcome codes; each value pairs this screen's name, as returned by
        // getScreenName, with a short label.
        Map<String, Pair<String, String>> errorPairs = new HashMap<>();
        errorPairs.put("OK", new Pair("pickupQrCode", "Ok"));
        errorPairs.put("KO", new Pair("pickupQrCode", "Ko"));
        errorPairs.put("VEICOLO_NON_CORRISPONDENTE", new Pair("pickupQrCode", "NoBook"));
        rentalIdReceiver.setErrorPairs(errorPairs);

        // The codes requested in onCreate may not have arrived yet; in that case the receiver is
        // sent without them rather than given null.
        if(sessionState.getErrorCodes() != null) {
            rentalIdReceiver.setErrorCodes(sessionState.getErrorCodes());
        }
        rentalIdReceiver.setListener(helper);

        // The task reports its result through this pending intent, which delivers it to
        // rentalIdReceiver's handleResponse or showError.
        PendingIntent pendingIntent = rentalIdReceiver.createPendingIntent(this);
        // Uses scannedCode as it is when this runs, so a retry sends the code current at that
        // moment.
        pickupTask = new InizioPickupQrCodeTask(scannedCode, location, pendingIntent, this);
        pickupTask.doExecute();
    }

    /**
     * Second request, made only after the rental id is stored. Its error button clears the
     * selected vehicle and finishes this screen instead of retrying.
     */
    private void fetchState() {
        this.settingsService = SettingsService.getInstance(this);
        this.stateReceiver = new PickupDataReceiver(R.string.alert_error_title, R.string.splash_dialog_startup_error, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sessionState.setVehicle(null);
                finish();
            }
        });
        this.stateReceiver.setListener(this.helper);

        PendingIntent pendingIntent = this.stateReceiver.createPendingIntent(this);
        this.settingsService.fetchState(pendingIntent);
    }

    // Dispose of LocationTracker if needed
    @Override
    public void onDestroy() {
        if (locator != null) {
            locator.stopLocationUpdates();
        }
        // The quick-tour flag lives in shared state, so it is reset here to keep the check-skip
        // from carrying over to a later pickup.
        this.sessionState.setQuickTour(false);
        super.onDestroy();
    }

    /**
     * Starts the confirmation screen with an intent that carries no extras; this screen is not
     * finished.
     */
    public void openConfirmation(long rentalId) {
        Intent intent = new Intent(this, PickupConfermaActivity.class);
        startActivity(intent);
    }

    private class PickupDataReceiver extends DialogReceiver {
        public PickupDataReceiver(int titleRes, int bodyRes, DialogInterface.OnClickListener errorListener) {
            super(titleRes, bodyRes, errorListener);
        }
        @Override
        public void handleResponse(Context context, Intent data) {
            // The response arrives as a serializable map under the "data" extra and is merged into
            // session state as is.
            Map<String, Object> responseData = (Map<String, Object>)data.getExtras().getSerializable("data");
            sessionState.update(responseData);
            // The confirmation screen opens only after the state response has been written into
            // the session state.
            PickupQrCodeActivity.this.openConfirmation(0L);
            // Unregistered after handling, so this receiver handles only the one state response it
            // was created for.
            unregister(context);
        }
    }

    private class RentalIdReceiver extends MultiButtonDialogReceiver {
        public RentalIdReceiver(int bodyLayout, int titleRes, int bodyRes, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener retryListener) {
            super(bodyLayout, titleRes, bodyRes, okListener, retryListener);
        }
        @Override
        public void handleResponse(Context context, Intent data) {
            // Each try registers a new receiver, so each one leaves after its own result.
            unregister(context);
            // Success payload for the pickup: a RentalDetail under the "data" extra, whose rental
            // id becomes the session's current rental.
            RentalDetail responseData = (RentalDetail)data.getExtras().getSerializable("data");
            Long rentalId = responseData.getRentalId();
            sessionState.setRentalId(rentalId);
            // The quick tour has done its job once a pickup succeeds, so the flag is cleared
            // before the state fetch.
            sessionState.setQuickTour(false);
            fetchState();
        }

        @Override
        public void showError(Context context, Intent intent) {
            // Unregistering before the dialog means a retry, which registers a new receiver, never
            // leaves two receivers waiting for results.
            unregister(context);
            super.showError(context, intent);
        }
    }
}
