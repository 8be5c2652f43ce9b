/*
 * Robolectric tests that drive the app from start to login through AppDriver, against a local
 * CarSharingServer that is started and reset before each test. The tests cover the login fields, a
 * good login that reaches the drawer and stores company settings, the clearing of rental and
 * booking ids left by an earlier session, field validation and error dialogs, and token handling.
 * For tokens, an expired access token must be refreshed and the call retried, and a refused
 * refresh must send the app back through the splash to the login screen.
 */
package com.landadex.pista.carsharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.landadex.pista.carsharing.activity.DrawerActivity;
import com.landadex.pista.carsharing.activity.LoginActivity;
import com.landadex.pista.carsharing.activity.SplashActivity;
import com.landadex.pista.carsharing.http.ApiClient;
import com.landadex.pista.carsharing.http.HttpMethod;
import com.landadex.pista.carsharing.server.CarSharingServer;
import com.landadex.pista.carsharing.task.ContextTask;
import com.targatelematics.whitelabel.carsharing.R;

/**
 * Starting the app and logging in, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * Credentials that log in successfully in the good-login tests; the wrong-password test
	 * changes only the last digit.
	 */
	private static final String EMAIL = "mario.rossi@example.com";
	private static final String PASSWORD = "Password1";

	/**
	 * The ApiClient and AppStateManager singletons and the shared preferences checked below are
	 * all reached through this application.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Runs before each test, so tokens expired or revoked by one test cannot leak into the next.
	 */
	@Before
	public void startServer() {
		CarSharingServer.start();
		CarSharingServer.reset();
	}

	/**
	 * Fills both fields and clicks sign-in. Input rules show their errors at once, but the
	 * server's answer comes later, so callers poll for it with AppDriver.waitFor.
	 */
	private static void submit(Activity login, String email, String password) {
		((TextView) login.findViewById(R.id.email)).setText(email);
		((EditText) login.findViewById(R.id.password_login_activity)).setText(password);
		login.findViewById(R.id.email_sign_in_button).performClick();
	}

	/**
	 * Returns null when the field has no error, which the callers wrap in String.valueOf for
	 * comparison.
	 */
	private static CharSequence error(Activity login, int field) {
		return ((TextView) login.findViewById(field)).getError();
	}

	@Test
	public void startShowsLoginFields() {
		LoginActivity login = AppDriver.startToLogin();
		assertTrue(login.findViewById(R.id.email).isShown());
		assertTrue(login.findViewById(R.id.password_login_activity).isShown());
	}

	@Test
	public void goodLoginGoesOnToSessionSyncAndDrawer() {
		Activity drawer = AppDriver.loginToDrawer(EMAIL, PASSWORD, false);
		assertTrue(drawer instanceof DrawerActivity);
		assertTrue(ApiClient.getInstance(app).isAuthenticated());
		// the session sync stored the company settings
		assertEquals("Car Sharing", AppStateManager.getInstance(app).loadContextApp().getAppName());
	}

	@Test
	public void loginForgetsTheRentalAndBookingOfAnEarlierSession() {
		// Seeds ids as if left by an earlier session; commit writes them synchronously, so they
		// are stored before the login starts.
		app.getSharedPreferences(app.getString(R.string.stato_applicazione_file_key), Context.MODE_PRIVATE).edit()
				.putLong("idRental", 77).putLong("idBooking", 78).commit();
		AppDriver.loginToDrawer(EMAIL, PASSWORD, false);
		SharedPreferences stored = app.getSharedPreferences(app.getString(R.string.stato_applicazione_file_key), Context.MODE_PRIVATE);
		assertFalse(stored.contains("idRental") || stored.contains("idBooking"));
		assertFalse(AppStateManager.getInstance(app).hasActiveRental());
	}

	@Test
	public void wrongPasswordShowsFieldErrorAndDialog() {
		LoginActivity login = AppDriver.startToLogin();
		submit(login, EMAIL, "Password2");
		String expected = login.getString(R.string.login_error_incorrect_password);
		// The error is set only when the server's refusal arrives, so this polls for up to 10 s.
		assertTrue(AppDriver.waitFor(() -> expected.equals(String.valueOf(error(login, R.id.password_login_activity))), 10000));
		assertTrue(AppDriver.dialogTexts().contains(login.getString(R.string.splash_dialog_startup_error)));
		assertTrue(AppDriver.front() instanceof LoginActivity);
		assertTrue(!ApiClient.getInstance(app).isAuthenticated());
	}

	@Test
	public void inputRulesAndInactiveAccountShowTheirTexts() {
		LoginActivity login = AppDriver.startToLogin();
		submit(login, "", "");
		assertEquals(login.getString(R.string.login_error_field_required), String.valueOf(error(login, R.id.email)));
		// The email has no domain after the at sign, so the email rule fails before the password
		// is checked.
		submit(login, "mario.rossi@", PASSWORD);
		assertEquals(login.getString(R.string.login_error_invalid_email), String.valueOf(error(login, R.id.email)));
		submit(login, EMAIL, "Short1");
		// A valid email clears the earlier email error, so only the password rule is reported.
		assertNull(error(login, R.id.email));
		assertEquals(login.getString(R.string.login_error_invalid_password), String.valueOf(error(login, R.id.password_login_activity)));
		// an account not yet activated
		submit(login, "luca.bianchi@example.com", PASSWORD);
		String inactive = login.getString(R.string.login_error_auth);
		assertTrue(AppDriver.waitFor(() -> AppDriver.dialogTexts().contains(inactive), 10000));
	}

	@Test
	public void expiredAccessTokenIsRefreshedAndCallRetried() throws Exception {
		AppDriver.loginToDrawer(EMAIL, PASSWORD, false);
		ApiClient client = ApiClient.getInstance(app);
		String before = client.getAccessToken();
		// The server now refuses the current access token, so sendAuthorizedRequest must refresh
		// it and retry. The call succeeds only if both steps happen, and the stored token then
		// differs from the one read before.
		CarSharingServer.expireAccessTokens();
		JSONObject state = client.sendAuthorizedRequest(HttpMethod.GET, "users/self/state", null, null);
		assertTrue(state.optBoolean("success"));
		assertTrue(state.has("idRental"));
		assertNotEquals(before, client.getAccessToken());
	}

	@Test
	public void refusedRefreshGivesLoginExpiredAndRestartFromSplash() {
		AppDriver.loginToDrawer(EMAIL, PASSWORD, false);
		CarSharingServer.expireAccessTokens();
		CarSharingServer.revokeRefreshTokens();
		// Target for ContextTask's result broadcast; FLAG_UPDATE_CURRENT replaces the extras of
		// any earlier intent with request code 1.
		PendingIntent result = PendingIntent.getBroadcast(app, 1, new Intent("CONTEXT_RESULT"), PendingIntent.FLAG_UPDATE_CURRENT);
		// With both tokens refused, the task cannot re-authenticate. The app drops its
		// authentication and restarts the splash with the innerReload extra set.
		new ContextTask(result, app).doExecute();
		assertTrue(AppDriver.waitFor(() -> AppDriver.front() instanceof SplashActivity, 10000));
		assertTrue(AppDriver.front().getIntent().getBooleanExtra("innerReload", false));
		assertTrue(!ApiClient.getInstance(app).isAuthenticated());
		// the splash goes through the session sync, which finds no session and asks for a login
		AppDriver.idle(3500);
		assertTrue(AppDriver.waitFor(() -> AppDriver.front() instanceof LoginActivity, 10000));
	}
}
