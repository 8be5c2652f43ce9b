/*
 * Robolectric tests that drive AccountActivity against the local CarSharingServer. One test checks
 * the portal page's headers, the loaded form, saving changes and the link to change the password.
 * The other walks through the field checks in order and the discard dialog. The helpers read, type
 * and click views and answer the date and country pickers the form opens. Each test reaches the
 * form through openAccountForm, after startServer has reset the server state, so every test sees
 * the same seeded user.
 */
package com.landadex.pista.carsharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.landadex.pista.carsharing.activity.AccountActivity;
import com.landadex.pista.carsharing.activity.PasswordChangeActivity;
import com.landadex.pista.carsharing.http.ApiClient;
import com.landadex.pista.carsharing.server.CarSharingServer;
import com.landadex.pista.carsharing.server.ServerState;
import com.targatelematics.whitelabel.carsharing.R;

/**
 * Managing the account (job 27): the portal page from the map menu, then the native form with its
 * checks, saving through the stand-in, "nothing to save", the discard dialog and change password.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private static final String EMAIL = "mario.rossi@example.com";

	@Before
	public void startServer() {
		CarSharingServer.start();
		// reset restores the seeded user, so edits that one test saves never leak into the next.
		CarSharingServer.reset();
	}

	/** Logs in, opens the account from the map menu and presses Back on the portal page. */
	private static AccountActivity openAccountForm() {
		// The activity reached after login shows the map menu that is clicked next.
		Activity drawer = AppDriver.loginToDrawer(EMAIL, "Password1", false);
		shadowOf(drawer).clickMenuItem(R.id.action_account);
		AccountActivity account = (AccountActivity) AppDriver.idle(100);
		account.onBackPressed();
		// The full name is filled only once the account has loaded, so the wait ends when the form
		// has data.
		assertTrue(AppDriver.waitFor(() -> text(account, R.id.account_full_name).length() > 0, 10000));
		assertTrue(account.findViewById(R.id.account_form).isShown());
		return account;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static CharSequence error(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getError();
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Taps the button that shows the text. */
	static void click(Activity activity, int text) {
		// Matches by the visible string, so the resource id passed in must be the button's label.
		AppDriver.withText(activity.getWindow().getDecorView(), activity.getString(text)).performClick();
	}

	/** Picks the date in the expiry date picker the field opens. */
	static void pickDate(Activity activity, View field, int year, int month, int day) {
		field.performClick();
		AppDriver.idle(100);
		DialogFragment picker = (DialogFragment) activity.getFragmentManager().findFragmentByTag("expiry_date_picker");
		DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
		// DatePickerDialog months count from zero, so month 5 is June. That is why the tests pass
		// 2032, 5, 30 and the server later holds 2032-06-30.
		dialog.updateDate(year, month, day);
		dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idle(100);
	}

	/** Taps the country in the country picker the field opens. */
	static void pickCountry(FragmentActivity activity, View field, String country) {
		field.performClick();
		AppDriver.idle(100);
		ListView list = (ListView) activity.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER").getView();
		for (int i = 0; i < list.getCount(); i++) {
			if (country.equals(list.getItemAtPosition(i))) {
				list.performItemClick(null, i, i);
				AppDriver.idle(100);
				return;
			}
		}
		// Failing here stops a missing list entry from passing silently as a pick that did
		// nothing.
		throw new AssertionError("no " + country);
	}

	@Test
	public void accountPortalPageThenFormSavesAtServer() throws Exception {
		AccountActivity account = openAccountForm();
		// The session goes in the page load's headers, never in its URL, and the portal reads it there.
		WebView portal = (WebView) account.findViewById(R.id.main_wv_account);
		assertEquals(CarSharingServer.baseUrl() + "portal?t=sv:app_login&inwebview", shadowOf(portal).getLastLoadedUrl());
		Map<String, String> headers = shadowOf(portal).getLastAdditionalHttpHeaders();
		// The Authorization header carries the bearer access token; the refresh token and the
		// expiry go in headers of their own.
		assertEquals("Bearer " + ApiClient.getInstance(account).getSession().getToken(), headers.get("Authorization"));
		assertEquals(ApiClient.getInstance(account).getSession().getRefreshToken(), headers.get("X-Refresh-Token"));
		assertEquals("" + ApiClient.getInstance(account).getSession().getExpires(), headers.get("X-Token-Expires"));
		// A real connection to the same URL with the same headers shows that the server accepts
		// the session from them and renders the user's page.
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(portal).getLastLoadedUrl()).openConnection();
		headers.forEach(page::setRequestProperty);
		assertTrue(new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("Mario Rossi"));
		assertEquals("Mario Rossi", text(account, R.id.account_full_name));
		assertEquals("TO1234567A", text(account, R.id.account_licence_number));
		assertTrue(text(account, R.id.account_licence_expiry).matches("\\d\\d (Dec 2030|Jan 2031)"));
		// With nothing edited, Confirm only shows the nothing-to-save toast.
		click(account, R.string.button_confirm);
		assertEquals(account.getString(R.string.account_nothing_to_save_text), ShadowToast.getTextOfLatestToast());

		type(account, R.id.account_telephone, "+390111234567");
		pickDate(account, account.findViewById(R.id.account_licence_expiry), 2032, 5, 30);
		pickCountry(account, account.findViewById(R.id.account_licence_country), "France");
		assertEquals("France", text(account, R.id.account_licence_country));
		click(account, R.string.button_confirm);
		String saved = account.getString(R.string.account_changes_saved);
		assertTrue(AppDriver.waitFor(() -> saved.equals(ShadowToast.getTextOfLatestToast()), 10000));
		// user is the server's stored copy, not the form.
		ServerState.User user = CarSharingServer.state().user(EMAIL);
		assertEquals("+390111234567", user.telephone);
		// The country name picked in the list is stored as its code, so France becomes FR.
		assertEquals("FR", user.licenseCountry);
		assertTrue(user.licenseExpiryDate, user.licenseExpiryDate.startsWith("2032-06-30"));

		// The saved account is the new baseline: a further change is saved too.
		type(account, R.id.account_licence_number, "TO7777777Z");
		// Clearing the toast first stops the wait below from being satisfied by the previous,
		// identical saved toast.
		ShadowToast.reset();
		click(account, R.string.button_confirm);
		assertTrue(AppDriver.waitFor(() -> saved.equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertEquals("TO7777777Z", CarSharingServer.state().user(EMAIL).licenseNumber);

		// A one-word name leaves no surname.
		type(account, R.id.account_full_name, "Mario");
		ShadowToast.reset();
		click(account, R.string.button_confirm);
		assertTrue(AppDriver.waitFor(() -> saved.equals(ShadowToast.getTextOfLatestToast()), 10000));
		// The concatenation equals the one word only when the surname is empty; a null would add
		// the text null.
		assertEquals("Mario", CarSharingServer.state().user(EMAIL).name + CarSharingServer.state().user(EMAIL).surname);

		click(account, R.string.password_change_title);
		// The change-password entry is labelled with that screen's title string and opens that
		// activity.
		assertTrue(AppDriver.front() instanceof PasswordChangeActivity);
	}

	@Test
	public void accountFieldChecksAndDiscardDialog() {
		ServerState.User user = CarSharingServer.state().user(EMAIL);
		// The server's copy loses the licence expiry and country, so the form loads with both
		// empty and their checks fail later.
		user.licenseExpiryDate = null;
		user.licenseCountry = "";
		AccountActivity account = openAccountForm();

		// Each check in field order; only the first failing one shows, and nothing is sent.
		type(account, R.id.account_full_name, "");
		click(account, R.string.button_confirm);
		assertEquals(account.getString(R.string.account_name_error), error(account, R.id.account_full_name));
		type(account, R.id.account_full_name, "Mario Rossi");
		// This number has fourteen digits after the plus sign, where the accepted one has twelve.
		type(account, R.id.account_telephone, "+39011123456789");
		click(account, R.string.button_confirm);
		assertEquals(account.getString(R.string.account_phone_error), error(account, R.id.account_telephone));
		type(account, R.id.account_telephone, "+390111234567");
		type(account, R.id.account_licence_number, "");
		click(account, R.string.button_confirm);
		assertEquals(account.getString(R.string.account_licence_num_error), error(account, R.id.account_licence_number));
		type(account, R.id.account_licence_number, "TO1234567A");
		// With name, phone and licence number valid, the missing expiry date is the first failure.
		click(account, R.string.button_confirm);
		assertEquals(account.getString(R.string.account_licence_date_error), error(account, R.id.account_licence_expiry));
		pickDate(account, account.findViewById(R.id.account_licence_expiry), 2032, 5, 30);
		// Next, the country is the only empty field left.
		click(account, R.string.button_confirm);
		assertEquals(account.getString(R.string.account_licence_country_error), error(account, R.id.account_licence_country));
		// Waits the full 500 on purpose, giving any stray save time to reach the server before the
		// telephone is checked.
		AppDriver.waitFor(() -> false, 500);
		// The telephone still holds the seeded number, not any typed above, so no failed Confirm
		// sent the form.
		assertEquals("+393331234567", user.telephone);

		// Cancel with changes asks first; No stays, Yes leaves.
		click(account, R.string.button_cancel);
		assertTrue(AppDriver.dialogTexts().contains(account.getString(R.string.account_alert_discard_changes)));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Back does not close it: only its buttons answer.
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		// Negative is No, and the activity must stay open.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppDriver.idle(100);
		assertFalse(account.isFinishing());
		click(account, R.string.button_cancel);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idle(100);
		// Positive is Yes, which finishes the activity.
		assertTrue(account.isFinishing());
	}
}
