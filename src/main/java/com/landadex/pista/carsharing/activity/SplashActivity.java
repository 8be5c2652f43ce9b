/*
 * Entry screen that waits three seconds and then routes the app: a reload request or saved
 * credentials lead to fetchState, anything else clears the API client session and opens
 * ActivateActivity. Routing is scheduled only if PlayServicesChecker reports Play Services
 * available at creation, and onResume checks them again each time the screen returns to the front.
 */
package com.landadex.pista.carsharing.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.PlayServicesChecker;
import com.landadex.pista.carsharing.http.ApiClient;
import com.landadex.pista.carsharing.logging.Logger;

public class SplashActivity extends BaseActivity2 {

	@Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A launcher intent on an already running task must not start the app a second time.
        if (! this.isTaskRoot()) {
            Intent intent = this.getIntent();
            String action = intent.getAction();
            // Only a launcher MAIN intent is dropped; any other intent on a non-root task goes on
            // normally. The null check keeps equals from being called on a missing action.
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
                Log.w("CarSharing", "Main Activity is not the root.  Finishing Main Activity instead of launching.");
                this.finish();
                return;
            }
        }

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_splash);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // When Play Services are unavailable no delayed step is posted, so the screen stays on the
        // splash layout.
        if (PlayServicesChecker.isAvailable(this)) {
            // L'app è avviata se Play Services sono ok
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    proceed();
                }
            }, 3000);
        }
    }

    /**
     * A reload request or saved credentials lead to fetchState. Otherwise the API client
     * refreshes and ActivateActivity opens.
     */
    private void proceed() {
    	
        if (this.isInnerReload()) {
            this.fetchState();
        } else {
			Logger.debug("CarSharing", "Credenziali salvate? " + this.appState.isSaveCredentials());
            if (appState.isSaveCredentials()) {
            	this.fetchState();
            } else {
                // Without saved credentials, any earlier session in the API client is cleared
                // before the activation screen opens.
                ApiClient.getInstance(this.getApplicationContext()).clearSession();
                
                this.openActivate();
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        PlayServicesChecker.checkPlayServices(this);
    }


    protected void openActivate() {
    	Logger.debug("CarSharing", "ActivateActivity");
        this.startActivity(new Intent(this, ActivateActivity.class));
        // Fades the next screen in while this one stays, then finishes so back does not return to
        // the splash.
        this.overridePendingTransition(android.R.anim.fade_in, R.anim.stay);
        this.finish();
    }

    private boolean isInnerReload() {
        Bundle data = this.getIntent().getExtras();
        // All three checks must pass: missing extras, a missing key or a false value each give
        // false. Example: innerReload=true gives true, innerReload=false gives false.
        return data != null && data.containsKey("innerReload") && data.getBoolean("innerReload");
    }
}
