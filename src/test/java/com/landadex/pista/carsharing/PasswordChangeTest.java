/*
 * Tests changing a password from the account screen, the checks on a new password, and the
 * forgotten-password request from the login screen, asserting both what the UI shows and what the
 * in-process CarSharingServer stores. Before each test the server is started and then reset. The
 * fill helper submits the change form and the error helper reads back one field's error. Flows are
 * driven through AppDriver and through the dialog helpers on SessionSyncTest.
 */
package com.landadex.pista.carsharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.landadex.pista.carsharing.activity.AccountActivity;
import com.landadex.pista.carsharing.activity.ForgotPasswordActivity;
import com.landadex.pista.carsharing.activity.LoginActivity;
import com.landadex.pista.carsharing.activity.PasswordChangeActivity;
import com.landadex.pista.carsharing.activity.SplashActivity;
import com.landadex.pista.carsharing.server.CarSharingServer;
import com.targatelematics.whitelabel.carsharing.R;

/**
 * Changing the password from the account screen, the new-password rules, and the forgotten
 * password request from the login screen. The forced change at first login is in SessionSyncTest.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordChangeTest {

	private static final String MARIO = "mario.rossi@example.com";

	/**
	 * Start is followed by reset before every test, so changes made by one test, such as the new
	 * password set in the first test, are not seen by the next.
	 */
	@Before
	public void startServer() {
		CarSharingServer.start();
		CarSharingServer.reset();
	}

	/**
	 * One call is one full submit: it sets all three fields, then clicks the confirm button, which
	 * it finds by its visible label rather than by id. Passing "" leaves a field empty.
	 */
	private static void fill(Activity change, String oldPassword, String newPassword, String repeat) {
		((TextView) change.findViewById(R.id.oldPassword)).setText(oldPassword);
		((TextView) change.findViewById(R.id.newPassword)).setText(newPassword);
		((TextView) change.findViewById(R.id.repeatNewPassword)).setText(repeat);
		AppDriver.withText(change.getWindow().getDecorView(), change.getString(R.string.button_confirm)).performClick();
	}

	/**
	 * Returns null when no error is set, so a test can check that a field's error was cleared by a
	 * later submit.
	 */
	private static String error(Activity change, int field) {
		CharSequence error = ((TextView) change.findViewById(field)).getError();
		return error == null ? null : error.toString();
	}

	@Test
	public void accountScreenChangesPasswordAndNextLoginTakesIt() {
		Activity drawer = AppDriver.loginToDrawer(MARIO, "Password1", false);
		shadowOf(drawer).clickMenuItem(R.id.action_account);
		Activity account = AppDriver.front();
		assertTrue(account instanceof AccountActivity);
		((AccountActivity) account).onChangePasswordButtonClick(null);
		Activity change = AppDriver.front();
		assertTrue(change instanceof PasswordChangeActivity);
		assertTrue(change.findViewById(R.id.oldPassword).isShown());

		// the stand-in checks the old password
		fill(change, "Password9", "NewPass12", "NewPass12");
		// A wrong old password brings up the error dialog within 10000 ms, and the server still
		// holds "Password1".
		assertTrue(AppDriver.waitFor(() -> SessionSyncTest.dialogShows(R.string.password_change_alert_error_message), 10000));
		assertEquals("Password1", CarSharingServer.state().user(MARIO).password);
		// The dialog is dismissed so the same screen can be filled in again.
		SessionSyncTest.answerDialog(AlertDialog.BUTTON_POSITIVE);

		fill(change, "Password1", "NewPass12", "NewPass12");
		// With the right old password the change screen goes away and the same account activity is
		// back in front.
		assertTrue(AppDriver.waitFor(() -> AppDriver.front() == account, 10000));
		assertEquals(change.getString(R.string.password_change_toast_success), ShadowToast.getTextOfLatestToast());
		assertEquals("NewPass12", CarSharingServer.state().user(MARIO).password);

		// Logging in with the new password shows that the server accepts it.
		AppDriver.loginToDrawer(MARIO, "NewPass12", false);
	}

	@Test
	public void newPasswordRulesShowTheFirstFieldError() {
		// The PREVIOUS_ACTIVITY extra naming AccountActivity gives the account mode, in which the
		// old password field is shown and back may leave the screen.
		Intent fromAccount = new Intent(RuntimeEnvironment.getApplication(), PasswordChangeActivity.class)
				.putExtra("PREVIOUS_ACTIVITY", AccountActivity.class.getName());
		Activity change = Robolectric.buildActivity(PasswordChangeActivity.class, fromAccount).setup().get();

		// Each submit shows only the first failing field's error. With all fields empty, only the
		// old password field fails.
		fill(change, "", "", "");
		assertEquals(change.getString(R.string.password_change_error_empty_old_password), error(change, R.id.oldPassword));
		fill(change, "Password1", "", "");
		assertNull(error(change, R.id.oldPassword));
		assertEquals(change.getString(R.string.password_change_error_empty_new_password), error(change, R.id.newPassword));
		// "Pass12" is six characters and gets the too-short error.
		fill(change, "Password1", "Pass12", "Pass12");
		assertEquals(change.getString(R.string.password_change_error_new_password_too_short), error(change, R.id.newPassword));
		// "password12" is long enough but is still refused as invalid.
		fill(change, "Password1", "password12", "password12");
		assertEquals(change.getString(R.string.password_change_error_invalid_new_password), error(change, R.id.newPassword));
		// Both passwords pass the checks but differ, so the error moves to the repeat field and
		// the new-password error is cleared.
		fill(change, "Password1", "NewPass12", "NewPass13");
		assertNull(error(change, R.id.newPassword));
		assertEquals(change.getString(R.string.password_change_error_new_passwords_mismatch), error(change, R.id.repeatNewPassword));
		// None of the refused submits closes the screen.
		assertFalse(change.isFinishing());

		// the account mode may leave; the first-time mode hides the old password and may not
		change.onBackPressed();
		assertTrue(change.isFinishing());
		// Without the extra the screen opens in first-time mode.
		Activity firstTime = Robolectric.buildActivity(PasswordChangeActivity.class).setup().get();
		assertFalse(firstTime.findViewById(R.id.oldPassword).isShown());
		firstTime.onBackPressed();
		assertFalse(firstTime.isFinishing());
	}

	@Test
	public void forgotPasswordShowsFailureForUnknownEmailAndSuccessForKnownOne() {
		AppDriver.launch();
		LoginActivity login = (LoginActivity) AppDriver.idle(3500);
		AppDriver.withText(login.getWindow().getDecorView(), login.getString(R.string.login_forgot_password)).performClick();
		Activity forgot = AppDriver.front();
		assertTrue(forgot instanceof ForgotPasswordActivity);

		((TextView) forgot.findViewById(R.id.email)).setText("nobody@example.com");
		forgot.findViewById(R.id.buttonSend).performClick();
		assertTrue(AppDriver.waitFor(() -> SessionSyncTest.dialogShows(R.string.forgot_password_failure_text), 10000));
		SessionSyncTest.answerDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(AppDriver.front() == forgot);

		((TextView) forgot.findViewById(R.id.email)).setText(MARIO);
		forgot.findViewById(R.id.buttonSend).performClick();
		assertTrue(AppDriver.waitFor(() -> SessionSyncTest.dialogShows(R.string.forgot_password_success_text), 10000));
		assertEquals(1, CarSharingServer.state().user(MARIO).passwordResetRequests);
		SessionSyncTest.answerDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(AppDriver.front() instanceof SplashActivity);
	}
}
