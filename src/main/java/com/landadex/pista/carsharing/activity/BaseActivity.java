/*
 * Base activity for the app's screens: onCreate locks portrait orientation and fetches the shared
 * AppStateManager and SettingsService from the application context, and getHelper builds the
 * LoadingDialogHelper lazily. A broadcast receiver is created in onStart, registered for
 * "PRE_PICKUP_UPDATE" in onResume and unregistered in onPause. The Android lifecycle order keeps
 * that register and unregister paired. Subclasses supply a screen name for the tracking check.
 */
package com.landadex.pista.carsharing.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ViewConfiguration;

import com.landadex.pista.carsharing.AppStateManager;
import com.landadex.pista.carsharing.LoadingDialogHelper;
import com.landadex.pista.carsharing.network.ResponseReceiver;
import com.landadex.pista.carsharing.network.SettingsService;

import java.lang.reflect.Field;
import java.util.Map;

public abstract class BaseActivity extends FragmentActivity {

    protected LoadingDialogHelper helper;
    protected AppStateManager session;
    public long startTime = -1;

    private SettingsService settingsService;

    private BroadcastReceiver receiver;
    private DataReceiver dataReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Reflection sets the private sHasPermanentMenuKey field to false on the
            // ViewConfiguration instance, so the device reports no hardware menu key. Any failure,
            // such as the field not existing, is swallowed by the catch below.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Ignore
        }

        // Subclasses read session right after super.onCreate (TariffeActivity in onCreate,
        // InputTargaActivity in buildPendingIntent), so it must be set here.
        session = AppStateManager.getInstance(getApplicationContext());
        settingsService = SettingsService.getInstance(getApplicationContext());

    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A fresh receiver is built on every start, and onResume registers whichever instance is
        // current.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
        trackScreen();
    }

    private void trackScreen() {
        if (shouldTrack()) {
        }
    }

    private boolean shouldTrack() {
        // Only the exact string DO_NOT_TRACK_SCREEN opts a screen out; calling equals on the
        // constant means a null name counts as tracked.
        return !"DO_NOT_TRACK_SCREEN".equals(getScreenName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(receiver, new IntentFilter("PRE_PICKUP_UPDATE"));
    }

    @Override
    protected void onPause() {
        if (dataReceiver != null) {
            dataReceiver.unregister(getApplicationContext());
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so this relies on onResume having run first.
        unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected abstract String getScreenName();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Built on first call and reused afterwards; InputTargaActivity stores the result in helper
     * during onCreate.
     */
    public LoadingDialogHelper getHelper() {
        if (helper == null) {
            helper = new LoadingDialogHelper(this);
        }
        return helper;
    }

    /**
     * Reads the serializable "data" extra as a map and passes it to the owner's session under the
     * key "data"; errors are ignored.
     */
    private class DataReceiver extends ResponseReceiver {

        BaseActivity owner;

        @Override
        public void handleResponse(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            Map<String, Object> data = (Map<String, Object>) extras.getSerializable("data");
            owner.session.updateAndNotify(data, "data");
        }

        @Override
        public void showError(Context context, Intent intent) {
        }
    }

}
