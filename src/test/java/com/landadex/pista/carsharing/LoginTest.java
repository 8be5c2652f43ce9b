package com.landadex.pista.carsharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.landadex.pista.carsharing.activity.LoginActivity;
import com.landadex.pista.carsharing.server.CarSharingServer;
import com.targatelematics.whitelabel.carsharing.R;

/**
 * Starting the app and logging in, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Before
	public void startServer() {
		CarSharingServer.start();
		CarSharingServer.reset();
	}

	/** Starts the app from its launcher and lets the splash delay pass. */
	static LoginActivity startToLogin() {
		AppDriver.launch();
		Activity front = AppDriver.idle(3500);
		assertTrue("in front: " + front, front instanceof LoginActivity);
		return (LoginActivity) front;
	}

	static void typeAndSubmit(Activity login, String email, String password) {
		((TextView) login.findViewById(R.id.email)).setText(email);
		((EditText) login.findViewById(R.id.password_login_activity)).setText(password);
		login.findViewById(R.id.email_sign_in_button).performClick();
	}

	@Test
	public void startShowsLoginFields() {
		LoginActivity login = startToLogin();
		assertTrue(login.findViewById(R.id.email).isShown());
		assertTrue(login.findViewById(R.id.password_login_activity).isShown());
	}

	@Test
	public void goodLoginGoesOnToSessionSync() {
		LoginActivity login = startToLogin();
		Activity drawer = AppDriver.loginToDrawer("mario.rossi@example.com", "Password1", false);
		System.out.println("FRONT " + drawer + AppDriver.visibleTexts(drawer.getWindow().getDecorView()));
	}
}
