/*
 * Finds one location fix good enough to use and reports it through a LocationCallback.
 * requestLocation connects a first Play services client. Its listener then uses the last-known fix
 * if it is under a minute old and within the accuracy threshold; otherwise a second client
 * subscribes to fresh high-accuracy updates. The first update that passes the accuracy test is
 * reported and ends the search. A 45-second timeout reports "timeout" if no fix arrives.
 * Permissions are checked before each use and requested at runtime when missing.
 */
package com.landadex.pista.carsharing.location;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.permissions.PermissionChecker;
import com.landadex.pista.carsharing.permissions.PermissionCompat;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationTracker implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, PermissionCompat.PermissionResultListener {

    protected LocationRequest locationRequest;
    /**
     * This client is used only for the last-known fix. Whether it is connected decides if a
     * request checks that fix at once or connects first.
     */
    private GoogleApiClient apiClient;
    /**
     * This client delivers continuous updates. Connecting it leads to onConnected below, and
     * disconnecting it ends the updates.
     */
    protected GoogleApiClient locationClient;
    protected Activity activity;
    protected LocationCallback callback;
    private PlayServicesListener connectionCallbacks;

    /**
     * Both fields are null whenever no timeout is pending, and cancelTimeout relies on that.
     */
    private Handler timeoutHandler;
    private Runnable timeoutTask;

    //Threashold per decidere quando la posizione GPS è da accettare
    protected float accuracyThreshold;

    public LocationTracker(Activity activity, float accuracyThreshold) {
        this.accuracyThreshold = accuracyThreshold;
        this.activity = activity;
        setUpLocationRequest();

    }

    /**
     * Prepara l'oggetto LocationRequest con i parametri per ottenere la posizione
     */
    protected void setUpLocationRequest() {
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // The preferred update interval is 5 s, but fixes may arrive as often as every 1 s.
        locationRequest.setInterval(5000L);
        locationRequest.setFastestInterval(1000L);

        // The listener is created before the clients are built because the builder registers it on
        // apiClient. Building first would register null.
        connectionCallbacks = new PlayServicesListener();
        buildGoogleClients();

    }

    protected synchronized void buildGoogleClients() {
        apiClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(connectionCallbacks)
                .addOnConnectionFailedListener(connectionCallbacks)
                .addApi(LocationServices.API)
                .build();

        // The tracker registers itself, so its own onConnected and onConnectionFailed handle only
        // the updates client.
        locationClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Richiede la posizione e quando la trova chiama l'oggetto callback della onLocation passando la
     * posizione all'oggetto location. Se fallisce chiama l'oggetto callback onError con la stringa
     * errore.
     */
    public void requestLocation(LocationCallback locationCallback) {

        // Each call replaces the callback, so later results, including a pending timeout error, go
        // to the newest caller.
        callback = locationCallback;
        startLocationRequest();

    }

    private void startLocationRequest() {
        // A client left connected by an earlier request is reused at once. Otherwise
        // PlayServicesListener.onConnected continues the flow.
        if (apiClient.isConnected()) {
            useLastOrRequest();
        } else {
            apiClient.connect(); //richiede l'effettiva connessione al servizio
        }

    }

    private void useLastOrRequest() {

        Location oldPosition = null;
        // The check may itself start a permission request. Without permission the last fix is not
        // read, and fresh updates are asked for instead.
        if (checkLocationPermissions()) {
            oldPosition = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        }

        // Example with a threshold of 500: a fix 20 s old with accuracy 30 m is used. A fix 90 s
        // old, one with accuracy 600 m, or one with no accuracy at all starts the fine search.
        if (oldPosition != null && isRecent(oldPosition) && isAccurate(oldPosition)) {

            Logger.debug("CarSharing", "Posizione fresca: la uso");
            callback.onLocation(oldPosition);

        } else {

            Logger.debug("CarSharing", "Posizione non fresca o non accurata: faccio la ricerca fine");
            startLocationUpdates();

        }

    }

    private void startLocationUpdates() {
        // The timeout starts here, not on connection, so a client that never connects still ends
        // in an error after 45 s.
        locationClient.connect();
        startTimeout();
    }

    private boolean isRecent(Location location) {
        // The age is the current wall-clock time minus the fix's UTC time in ms. A fix 30 000 ms
        // old passes, and 60 000 ms or more fails.
        return (location != null && (new Date().getTime() - location.getTime()) < 1000 * 60);
    }

    public void stopLocationUpdates() {
        if (locationClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, this);
            locationClient.disconnect();
        }
        // The client is only touched when it is connected, but the timeout is cancelled on every
        // call.
        cancelTimeout();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // If Play services is unavailable, an error dialog may appear and nothing is subscribed,
        // so the pending timeout ends the search with "timeout".
        if (checkPlayServices()) {

            Logger.debug("CarSharing", "Posizione non fresca");

            // Without permission, only the runtime request starts. Unless updates are requested
            // again, the search ends by the timeout.
            if (checkLocationPermissions()) {
                LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, locationRequest, this);
            }

        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // In this branch the timeout keeps running, so an unresolved failure still ends in
        // "timeout" after 45 s.
        if (connectionResult.hasResolution()) {
            try {
                // Start an Activity that tries to resolve the error
                connectionResult.startResolutionForResult(activity, 9000);

            } catch (IntentSender.SendIntentException e) {

                Logger.error("***", e.getMessage());
            }
        } else {
            Logger.debug("CarSharing", "locationError");
            // The timeout is cancelled first so the caller gets only this error, not a later
            // "timeout" as well.
            cancelTimeout();
            callback.onError("" + connectionResult.getErrorCode());

        }
    }

    /**
     * Listener for apiClient. Once connected it tries the last-known location; without permission,
     * on failure or on suspension it goes straight to fresh updates, which the timeout bounds.
     */
    private class PlayServicesListener implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            // A failure of the first client still falls through to the updates client, which
            // reports its own failure if it has one.
            Logger.debug("CarSharing", "Posizione (connection failed) ");
            startLocationUpdates();
        }

        @Override
        public void onConnected(Bundle connectionHint) {
            if (checkLocationPermissions()) {
                useLastOrRequest();
            } else {
                startLocationUpdates();
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {

            Logger.debug("CarSharing", "Posizione (connection suspended) ");
            startLocationUpdates();
        }
    }

    /*
     *  Controlla se google play services sono disponibili
     */
    private boolean checkPlayServices() {

        // check if google play services is installed on the device
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);

        if (status == ConnectionResult.SUCCESS) {

            Logger.debug("Location Updates", "Google Play services is available.");
            return true;
        }

        // The dialog may be null. False is returned either way, so callers cannot tell the two
        // cases apart.
        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, activity, 0);

        if (dialog != null) {
            ErrorDialogFragment errorFragment = new ErrorDialogFragment();
            errorFragment.setDialog(dialog);
            errorFragment.show(activity.getFragmentManager(), "MyTag");
            return false;
        }

        return false;
    }

    @Override
    public void onLocationChanged(Location location) {

        Logger.debug("CarSharing", "Updated Location: " +
                Double.toString(location.getLatitude()) + "," +
                Double.toString(location.getLongitude())
                + ", Accuracy: " + location.getAccuracy());

        // Updates that fail the accuracy test are ignored, and listening goes on until one passes
        // or the timeout fires.
        if (isAccurate(location)) {
            callback.onLocation(location);
            // Stopping after the callback also cancels the timeout, so each search reports at most
            // one fix.
            stopLocationUpdates();
        }

    }

    private boolean isAccurate(Location location) {
        // The comparison is strict: with a threshold of 500, an accuracy of 499.9 passes and 500
        // fails.
        return location.hasAccuracy() && (location.getAccuracy() < accuracyThreshold);
    }

    private void cancelTimeout() {
        if (timeoutHandler != null && timeoutTask != null) {
            timeoutHandler.removeCallbacks(timeoutTask);
        }

        timeoutTask = null;
        timeoutHandler = null;
    }

    protected void startTimeout() {
        // A timeout still pending from an earlier start is dropped, so one search has one timeout.
        cancelTimeout();
        // new Handler() binds to the calling thread's Looper, so the timeout runs on that thread
        // and the caller needs a thread that has one.
        timeoutHandler = new Handler();

        timeoutTask = new Runnable() {
            @Override
            public void run() {
                // Updates are stopped before the error so that no late fix follows "timeout".
                stopLocationUpdates();
                callback.onError("timeout");
            }
        };

        timeoutHandler.postDelayed(timeoutTask, 45000L);
    }

    public static class ErrorDialogFragment extends android.app.DialogFragment {
        private Dialog dialog = null;

        public void setDialog(Dialog d) {
            dialog = d;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return dialog;
        }
    }

    /**
     * The check has a side effect. On Android 6.0 and later, any missing permission is requested
     * at once with request code 1 and false is returned. Earlier versions return true.
     */
    public boolean checkLocationPermissions() {

        int fineStatus = PermissionChecker.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseStatus = PermissionChecker.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            List<String> permissions = new ArrayList<>();
            if (fineStatus != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (coarseStatus != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }

            if (!permissions.isEmpty()) {
                PermissionCompat.requestPermissionsCompat(activity, permissions.toArray(new String[permissions.size()]), 1);
                return false;

            }

        }

        return true;

    }

    @Override
    public void onPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {

                // Both permissions default to granted, so a permission left out of the results
                // counts as granted and only an explicit denial matters.
                Map<String, Integer> perms = new HashMap<>();
                perms.put(Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);

                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        perms.put(permissions[i], grantResults[i]);
                    }

                    if (perms.get(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            || perms.get(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        // The explanation dialog appears only while the system would still show a
                        // rationale. After a permanent denial nothing is shown.
                        if (PermissionCompat.shouldShowRationaleCompat(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                                || PermissionCompat.shouldShowRationaleCompat(activity, Manifest.permission.ACCESS_FINE_LOCATION))
                            showPermissionDialog(activity.getResources().getString(R.string.gps_message_permission), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        // OK asks for the permissions again. The back button
                                        // shares this listener and matches no case, so it does
                                        // nothing.
                                        case DialogInterface.BUTTON_POSITIVE:
                                            checkLocationPermissions();
                                            break;
                                    }
                                }
                            });


                    }
                }
            }
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener){

        new AlertDialog.Builder(activity)
                .setTitle(activity.getResources().getString(R.string.gps_title_permission))
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton(activity.getResources().getString(R.string.button_back), okListener)
                .create()
                .show();
    }
}
