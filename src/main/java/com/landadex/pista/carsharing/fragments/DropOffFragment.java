package com.landadex.pista.carsharing.fragments;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AnalyticsUtil;
import com.landadex.pista.carsharing.AppStateManager;
import com.landadex.pista.carsharing.DialogFactory;
import com.landadex.pista.carsharing.LoadingDialogHelper;
import com.landadex.pista.carsharing.activity.DrawerActivity;
import com.landadex.pista.carsharing.activity.dropoff.DropoffInfoActivity;
import com.landadex.pista.carsharing.location.LocationCallback;
import com.landadex.pista.carsharing.location.LocationTracker;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.network.DialogReceiver;
import com.landadex.pista.carsharing.network.FeedbackService;
import com.landadex.pista.carsharing.network.MultiButtonDialogReceiver;
import com.landadex.pista.carsharing.network.SettingsService;

import java.util.HashMap;
import java.util.Map;

/**
 * Screen with the drop-off button. A click first refreshes the state from the server. If the rental
 * is still in pickup, it then gets a location fix and opens DropoffInfoActivity with that
 * position.
 */
public class DropOffFragment extends Fragment {

    private FeedbackService feedbackService;
    private Button dropOffButton;
    private AppStateManager bookingSession;
    private LocationTracker locationFinder;
    private LoadingDialogHelper progressIndicator; //la dialog per il loading
    /**
     * Set only through newInstance or the one-argument constructor. It stays null when the
     * no-argument constructor is used.
     */
    private String pickupCode;
    private DropOffInfoReceiver dropOffInfoReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drop_off_button, container,
                false);

        dropOffButton = (Button) view.findViewById(R.id.drop_off_button);
        // The order is fixed: state fetch, then the rental-state check in
        // DropOffResultReceiver, then the location request. Location is never requested before the
        // state reply arrives.
        dropOffButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AnalyticsUtil.getInstance().trackEventWithoutValue("P3", "P3");
                // OK on the state error dialog closes the whole host activity, not just the
                // dialog.
                DialogInterface.OnClickListener close = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DropOffFragment.this.getActivity().finish();
                    }
                };
                //alert if I receive error from state
                DropOffResultReceiver stateReceiver = new DropOffResultReceiver(
                        R.string.alert_error_title, R.string.splash_dialog_startup_error,
                        close);
                // progressIndicator is assigned later in this same method. It is already set here
                // because a click can only come after the view has been returned.
                stateReceiver.setListener(progressIndicator);
                PendingIntent responsePendingIntent = stateReceiver
                        .createPendingIntent(DropOffFragment.this.getActivity());

                SettingsService.getInstance(DropOffFragment.this.getActivity()).fetchState(
                        responsePendingIntent);

            }
        });

        Drawable img = getResources().getDrawable(
                R.drawable.consegna_auto);
        dropOffButton.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);

        bookingSession = AppStateManager.getInstance(getActivity());
        feedbackService = FeedbackService.getInstance(getActivity());
        /* salvo il riferimento al geolocalizzatore con abbastanza accuratezza */
        locationFinder = new LocationTracker(getActivity(), 500.0F);

        /* dialog per il loading */
        progressIndicator = new LoadingDialogHelper(getActivity());

        return view;
    }

    public static DropOffFragment newInstance(String pickupCode) {
        return new DropOffFragment(pickupCode);
    }

    public DropOffFragment() {
    }

    public DropOffFragment(String pickupCode) {
        this.pickupCode = pickupCode;
    }

    /**
     * Both callbacks hide the "checking position" dialog shown below. On success, updates are
     * stopped first, so only the first fix is passed on to handleDropOffLocation.
     */
    protected void requestLocation() {
        final Activity activity = this.getActivity();
        LocationCallback callback = new LocationCallback() {
            @Override
            public void onLocation(Location location) {
                Logger.debug("CarSharing", "Ho ricevuto la posizione " + location);
                progressIndicator.hideDialog();
                locationFinder.stopLocationUpdates();
                handleDropOffLocation(location);
            }

            @Override
            public void onError(String error) {
                progressIndicator.hideDialog();
                Logger.debug("CarSharing", "Errore in ricezione posizione " + error);
                // The error dialog's button does nothing. Retrying means pressing the drop-off
                // button again, which also fetches the state again.
                DialogFactory.createLocationErrorDialog(
                        activity, DialogFactory.createNoOpClickListener()).show();
            }
        };

        progressIndicator.showCheckingPosition();
        locationFinder.requestLocation(callback);


    }

    @Override
    public void onDestroy() {
        // Unregister only when registered. dropOffInfoReceiver is null until a location has been
        // handled, and locationFinder is null if the view was never created.
        if (dropOffInfoReceiver != null && dropOffInfoReceiver.isRegistered()) {
            dropOffInfoReceiver.unregister(getActivity());
        }
        if (locationFinder != null) {
            locationFinder.stopLocationUpdates();
        }
        super.onDestroy();
    }

    /**
     * Sends latitude, longitude and accuracy as extras "lat", "lon" and "accuracy".
     * TerminateRentalFragment uses the same keys for the same activity.
     */
    private void handleDropOffLocation(final Location location) {

        // A new receiver replaces the previous one on every call, including calls made from its
        // own try-again button.
        dropOffInfoReceiver = new DropOffInfoReceiver(
                R.layout.alert_call_assistance,
                R.string.VERIFY_DROPOFF_FAILED, R.string.alert_error_text,
                DialogFactory.createNoOpClickListener(),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Try again reuses the same location; no new fix is requested.
                        handleDropOffLocation(location);
                    }
                }
        );

        dropOffInfoReceiver.setListener(progressIndicator);
        Map<String, Integer> errorResources = new HashMap<String, Integer>();
        errorResources.put("MOTORE_ACCESO",
                R.string.MOTORE_ACCESO);
        errorResources.put("VEICOLO_LONTANO_DA_DEPOSITO",
                R.string.VEICOLO_LONTANO_DA_DEPOSITO_DROP_OFF);
        errorResources.put("UTILIZZATORE_LONTANO_DA_VEICOLO",
                R.string.UTILIZZATORE_LONTANO_DA_VEICOLO);
        errorResources.put("FUORI_ORARIO_DEPOSITO",
                R.string.DROP_OFF_OUT_OF_TIME);
        Map<String, Pair<String, String>> errorAnalytics = new HashMap<String, Pair<String, String>>();
        errorAnalytics.put("OK", new Pair<String, String>("dropOff", "inDeposit"));
        errorAnalytics.put("VEICOLO_LONTANO_DA_DEPOSITO", new Pair<String, String>("dropOff", "outDeposit"));
        errorAnalytics.put("KO", new Pair<String, String>("dropOff", "ko"));

        double lat = location.getLatitude();
        double lon = location.getLongitude();
        float acc = location.getAccuracy();
        Intent intent = new Intent(getActivity(), DropoffInfoActivity.class);
        intent.putExtra("lat", lat);
        intent.putExtra("lon", lon);
        intent.putExtra("accuracy", acc);

        startActivity(intent);
    }

    /**
     * Clears the task, so back does not lead into the drop-off screens again.
     */
    private void returnToDrawer() {
        Intent intent = new Intent(getActivity(), DrawerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Shows or hides the button which starts the dropoff activity
     */
    private void updateButtonVisibility() {
        // Re-evaluated on every onResume() call, so the button follows the rental state each time the
        // screen is shown again.
        if (bookingSession.hasActiveRental()) {
            dropOffButton.setVisibility(View.VISIBLE);
        } else {
            dropOffButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        // refresh the fragment state
        super.onResume();
        updateButtonVisibility();
    }

    /**
     * Handles the state reply to the drop-off button. Its result decides between the "drop-off
     * just done" dialog and the location request.
     */
    class DropOffResultReceiver extends DialogReceiver {

        public DropOffResultReceiver(int titleRes, int messageRes,
                                     android.content.DialogInterface.OnClickListener okListener) {
            super(titleRes, messageRes, okListener);
        }

        @Override
        public void handleResponse(Context context, Intent intent) {
            // The server data goes into the session before isPickup is checked, so the check sees
            // the fresh state.
            Map<String, Object> responseMap = (Map<String, Object>) intent
                    .getExtras().getSerializable("data");
            // apply state fetched from server
            bookingSession.update(responseMap);
            // Prevent the user from entering the dropoff procedure if there is
            // no current rental
            if (!bookingSession.isPickup()) {
                // Not in pickup means the rental has already ended. OK returns to DrawerActivity
                // with a cleared task instead of starting a drop-off.
                DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        returnToDrawer();
                    }
                };

                DialogFactory.createResourceListenerDialog(
                        context, R.string.alert_title_dropoff_just_done,
                        R.string.alert_message_dropoff_just_done, ok).show();

            } else {
                requestLocation();
            }
        }

        /**
         * Hides the loading dialog that was attached with setListener before the fetch.
         */
        @Override
        public void notifyListener() {
            progressIndicator.hideDialog();
        }
    }

    /**
     * On a response it opens DropoffInfoActivity without coordinates, unlike
     * handleDropOffLocation, which passes them.
     */
    private class DropOffInfoReceiver extends MultiButtonDialogReceiver {

        public DropOffInfoReceiver(int layoutId, int titleRes, int messageRes,
                                   android.content.DialogInterface.OnClickListener okListener,
                                   android.content.DialogInterface.OnClickListener tryAgain) {
            super(layoutId, titleRes, messageRes, okListener, tryAgain);
        }

        @Override
        public void handleResponse(Context context, Intent intent) {
            Logger.debug("CarSharing", "Passo la palla alla DropoffInfoActivity");
            Intent dropoffIntent = new Intent(context, DropoffInfoActivity.class);
            DropOffFragment.this.startActivity(dropoffIntent);
        }

    }
}
