/*
 * Exercises sign-up under Robolectric: the login screen's link that opens the portal's register
 * page in a web view, and the three-step RegistrationActivity run through to activation against
 * the server state. Helpers type into fields, tap controls and complete the email step; next()
 * returns the single transition button whose label and enabled state change from step to step. The
 * error test walks each rule that keeps that button disabled, then the reserved-address dialog and
 * a refusal by the server. startServer resets the server before each test, so an activation in one
 * test does not affect another.
 */
package com.landadex.pista.carsharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.landadex.pista.carsharing.activity.LoginActivity;
import com.landadex.pista.carsharing.activity.PasswordChangeActivity;
import com.landadex.pista.carsharing.activity.RegistrationActivity;
import com.landadex.pista.carsharing.server.CarSharingServer;
import com.landadex.pista.carsharing.server.ServerState;
import com.targatelematics.whitelabel.carsharing.R;

/**
 * Signing up (job 6): the login screen's link to the portal's sign-up page, and the three steps of
 * RegistrationActivity (email with consents, personal data, licence) that check the email, read
 * the user and activate the account at the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	/** The seed user who signed up on the portal and is not yet activated. */
	private static final String EMAIL = "luca.bianchi@example.com";

	@Before
	public void startServer() {
		CarSharingServer.start();
		CarSharingServer.reset();
	}

	/** Starts the app, then the registration screen on top of the login screen. */
	private static RegistrationActivity startRegistration() {
		// Leaves the login screen in front, so the registration screen opens on top of it and
		// hands its result back to it.
		AppDriver.startToLogin();
		return (RegistrationActivity) AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), RegistrationActivity.class));
	}

	private static Button next(Activity registration) {
		// One button serves every step; its text shows which step is on screen and its enabled
		// state shows whether that step's fields pass.
		return (Button) registration.findViewById(R.id.registrationTransitionButton);
	}

	private static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** Fills the email step and goes on to the personal step. */
	private static void passEmailStep(Activity registration, String email) {
		type(registration, R.id.registrationEmailEditText, email);
		// Both required consents are answered yes and profiling no, which shows that profiling is
		// optional for moving on.
		click(registration, R.id.general_conditions_yes);
		click(registration, R.id.geolocalization_yes);
		click(registration, R.id.profiling_no);
		// Checked before the click so a validation failure names this step instead of turning into
		// a later timeout.
		assertTrue(next(registration).isEnabled());
		next(registration).performClick();
	}

	@Test
	public void signUpLinkShowsPortalRegisterPage() {
		LoginActivity login = AppDriver.startToLogin();
		TextView link = (TextView) login.findViewById(R.id.register_login);
		// The label is compared literally, so it depends on the English strings being in use.
		assertEquals("Sign up", link.getText().toString());
		link.performClick();
		WebView page = (WebView) login.findViewById(R.id.main_wv_login);
		assertTrue(page.isShown());
		// The web view takes the place of the login form on the same screen, which is why back
		// restores the form.
		assertFalse(login.findViewById(R.id.login_form).isShown());
		// A new install holds no company settings yet, so the built-in portal address is used.
		assertEquals("https://portal.example/CarSharing/b2c/portal?t=user:register&inwebview",
				shadowOf(page).getLastLoadedUrl());
		// Back closes the web view first and shows the form again, without leaving the login
		// screen.
		login.onBackPressed();
		assertTrue(login.findViewById(R.id.login_form).isShown());
	}

	@Test
	public void registrationActivatesUserWhoCanThenLogIn() {
		RegistrationActivity registration = startRegistration();
		passEmailStep(registration, EMAIL);

		// The user lookup fills in the name; the phone is still missing.
		assertTrue(AppDriver.waitFor(() -> registration.findViewById(R.id.registrationNameEditText) != null, 20000));
		assertEquals("Luca Bianchi", ((TextView) registration.findViewById(R.id.registrationNameEditText)).getText().toString());
		assertEquals(EMAIL, ((TextView) registration.findViewById(R.id.registrationNotEditableEmailEditText)).getText().toString());
		// The lookup leaves the phone empty, so next stays disabled until one is typed.
		assertFalse(next(registration).isEnabled());
		type(registration, R.id.registrationPhoneEditText, "+393330001122");
		next(registration).performClick();
		// Lets the screen switch to the licence step before its fields are used.
		AppDriver.idle(100);

		// The last step is recognised by the button now reading the activate label.
		assertEquals(registration.getString(R.string.registration_button_activate), next(registration).getText().toString());
		type(registration, R.id.registrationLicenceIdEditText, "MI5555555C");
		// Month 2 given to pickDate comes back as month 03 in the stored expiry, so the picker's
		// month is zero-based.
		AccountTest.pickDate(registration, registration.findViewById(R.id.registrationLicenceExpiryDateEditText), 2031, 2, 15);
		// Chosen by the country's display name, but stored at the server as the code IT.
		AccountTest.pickCountry(registration, registration.findViewById(R.id.registrationLicenceCountryEditText), "Italy");
		next(registration).performClick();

		String welcome = registration.getString(R.string.registration_congratulation_title);
		// The congratulation dialog appears only after the server has answered the activation.
		assertTrue(AppDriver.waitFor(() -> AppDriver.dialogTexts().contains(welcome), 20000));
		ServerState.User user = CarSharingServer.state().user(EMAIL);
		// The server record must now be active and hold the phone, licence number, country code
		// and expiry typed in the steps.
		assertTrue(user.active);
		assertEquals("+393330001122", user.telephone);
		assertEquals("MI5555555C", user.licenseNumber);
		assertEquals("IT", user.licenseCountry);
		assertTrue(user.licenseExpiryDate, user.licenseExpiryDate.startsWith("2031-03-15"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Activity login = AppDriver.idle(100);
		// The registration screen reports RESULT_OK to the login screen beneath it.
		assertEquals(Activity.RESULT_OK, shadowOf(registration).getResultCode());

		// The new user logs in and is asked to choose a password.
		assertTrue(login instanceof LoginActivity);
		type(login, R.id.email, EMAIL);
		type(login, R.id.password_login_activity, "Password1");
		click(login, R.id.email_sign_in_button);
		// The seeded password is accepted, but a newly activated user's first login goes to the
		// password change screen.
		assertTrue(AppDriver.waitFor(() -> AppDriver.front() instanceof PasswordChangeActivity, 20000));
	}

	@Test
	public void registrationStepErrorsKeepNextDisabled() {
		RegistrationActivity registration = startRegistration();
		// Nothing is typed yet, so the first step starts disabled.
		assertFalse(next(registration).isEnabled());
		// An address with no domain fails even when every consent is given.
		type(registration, R.id.registrationEmailEditText, "luca.bianchi@");
		click(registration, R.id.general_conditions_yes);
		click(registration, R.id.geolocalization_yes);
		// Profiling answered yes is allowed, unlike refusing either required consent.
		click(registration, R.id.profiling_yes);
		assertFalse("bad e-mail", next(registration).isEnabled());
		type(registration, R.id.registrationEmailEditText, EMAIL);
		assertTrue(next(registration).isEnabled());
		// Refusing the general conditions disables next again, even with a valid address.
		click(registration, R.id.general_conditions_no);
		assertFalse("conditions refused", next(registration).isEnabled());
		click(registration, R.id.general_conditions_yes);
		// Refusing geolocation disables next in the same way.
		click(registration, R.id.geolocalization_no);
		assertFalse("geolocation refused", next(registration).isEnabled());

		// An active user's e-mail is reserved.
		passEmailStep(registration, "mario.rossi@example.com");
		String reserved = registration.getString(R.string.registration_alert_reserved_message);
		assertTrue(AppDriver.waitFor(() -> AppDriver.dialogTexts().contains(reserved), 20000));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idle(100);

		// After the dialog is dismissed the same screen accepts a valid, not yet activated
		// address.
		passEmailStep(registration, EMAIL);
		assertTrue(AppDriver.waitFor(() -> registration.findViewById(R.id.registrationNameEditText) != null, 20000));
		// Fourteen digits after the plus fail the length check, while the twelve typed next pass.
		type(registration, R.id.registrationPhoneEditText, "+39333000112233");
		assertFalse("phone too long", next(registration).isEnabled());
		type(registration, R.id.registrationPhoneEditText, "+393330001122");
		// Clearing the name disables next even with a valid phone.
		type(registration, R.id.registrationNameEditText, "");
		assertFalse("no name", next(registration).isEnabled());
		type(registration, R.id.registrationNameEditText, "Luca Bianchi");
		next(registration).performClick();
		AppDriver.idle(100);

		// Without a licence expiry the server refuses the activation.
		next(registration).performClick();
		String error = registration.getString(R.string.alert_error_title);
		assertTrue(AppDriver.waitFor(() -> AppDriver.dialogTexts().contains(error), 20000));
		assertFalse(CarSharingServer.state().user(EMAIL).active);
	}
}
