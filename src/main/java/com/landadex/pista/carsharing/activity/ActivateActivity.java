package com.landadex.pista.carsharing.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AnalyticsUtil;

/**
 * Entry screen that only starts LoginActivity and reacts to how it returns.
 */
public class ActivateActivity extends BaseActivity2 {
	private Boolean activated = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activate);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		startLogin();
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsUtil.getInstance().trackScreen(getScreenName());
	}

	private String getScreenName() {
		return "activate";
	}

	protected void startLogin() {
		final Intent intent = new Intent(this, LoginActivity.class);
		startActivityForResult(intent, 50);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes 50 and 51 with returned data lead to fetchState; a login that returns
		// no data closes the app. The login gates' codes (53, 23) are left to the base class.
		if ((requestCode == 50 || requestCode == 51) && (data != null)) {
			fetchState();
		} else if (requestCode == 50 || requestCode == 51) {
			// se l'activity torna indietro esce dall'applicazione
			finish();
		}
	}
}
