package com.landadex.pista.carsharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.landadex.pista.carsharing.activity.DrawerActivity;
import com.landadex.pista.carsharing.activity.LoginActivity;
import com.landadex.pista.carsharing.activity.PasswordChangeActivity;
import com.landadex.pista.carsharing.activity.QuickTourActivity;
import com.landadex.pista.carsharing.http.ApiClient;
import com.landadex.pista.carsharing.model.Veicolo;
import com.landadex.pista.carsharing.network.ErrorDictionaryReceiver;
import com.landadex.pista.carsharing.network.ResponseReceiver;
import com.landadex.pista.carsharing.network.VehicleService;
import com.landadex.pista.carsharing.server.CarSharingServer;
import com.landadex.pista.carsharing.server.ServerState;
import com.landadex.pista.carsharing.task.ErrorCodesDictionaryTask;
import com.sun.net.httpserver.HttpServer;
import com.targatelematics.whitelabel.carsharing.R;

/**
 * What follows a login (BaseActivity2's chain): the state, platform-settings and company-settings
 * fetches, then the gates in order (forced password change, save credentials, quick tour), the
 * start with saved credentials, and staying authenticated (a request without a session waits for
 * a login; the error-code dictionary keeps its higher version).
 */
@RunWith(RobolectricTestRunner.class)
public class SessionSyncTest {

	private static final String MARIO = "mario.rossi@example.com";
	private static final String GIULIA = "giulia.verdi@example.com";
	private static final String PASSWORD = "Password1";

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startServer() {
		CarSharingServer.start();
		CarSharingServer.reset();
	}

	static void submitLogin(Activity login, String email, String password) {
		((TextView) login.findViewById(R.id.email)).setText(email);
		((TextView) login.findViewById(R.id.password_login_activity)).setText(password);
		login.findViewById(R.id.email_sign_in_button).performClick();
	}

	static boolean dialogShows(int text) {
		String expected = RuntimeEnvironment.getApplication().getString(text);
		return AppDriver.dialogTexts().contains(expected);
	}

	/** Clicks a button of the latest dialog and lets the click's message run. */
	static void answerDialog(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		AppDriver.idle(0);
	}

	/**
	 * Whether an authenticated request is still waiting for its answer (or for a login): each
	 * listens for LOGIN_EXPIRED until it completes.
	 */
	static boolean requestsPending() {
		for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (wrapper.getIntentFilter().hasAction("LOGIN_EXPIRED")) {
				return true;
			}
		}
		return false;
	}

	private static void serverDictionaryVersion(int version) {
		synchronized (CarSharingServer.start()) {
			CarSharingServer.state().errorDictionary.addProperty("version", version);
		}
	}

	private static ServerState.User user(String email) {
		synchronized (CarSharingServer.start()) {
			return CarSharingServer.state().user(email);
		}
	}

	@Test
	public void firstLoginPassesPasswordChangeThenSaveCredentialsThenTour() {
		AppDriver.launch();
		submitLogin(AppDriver.idle(3500), GIULIA, PASSWORD);

		// gate 1: the server says the password was never modified
		assertTrue(AppDriver.waitFor(() -> AppDriver.front() instanceof PasswordChangeActivity, 10000));
		Activity change = AppDriver.front();
		assertFalse(change.findViewById(R.id.oldPassword).isShown());
		assertFalse(dialogShows(R.string.save_credentials_title));
		change.onBackPressed();
		assertEquals(change.getString(R.string.password_change_toast_cannot_cancel), ShadowToast.getTextOfLatestToast());
		assertTrue(AppDriver.front() == change);
		((TextView) change.findViewById(R.id.newPassword)).setText("NewPass12");
		((TextView) change.findViewById(R.id.repeatNewPassword)).setText("NewPass12");
		AppDriver.withText(change.getWindow().getDecorView(), change.getString(R.string.button_confirm)).performClick();

		// gate 2: save credentials, once the password is changed at the stand-in
		assertTrue(AppDriver.waitFor(() -> dialogShows(R.string.save_credentials_title), 10000));
		assertEquals("NewPass12", user(GIULIA).password);
		assertTrue(user(GIULIA).passwordModified);
		assertFalse(AppDriver.front() instanceof QuickTourActivity);
		answerDialog(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(AppStateManager.getInstance(app).isSaveCredentials());

		// gate 3: the tour (repeatTour set): six pages from the arrays, with the indicator
		assertTrue(AppDriver.waitFor(() -> AppDriver.front() instanceof QuickTourActivity, 10000));
		Activity tour = AppDriver.front();
		ViewPager pager = (ViewPager) tour.findViewById(R.id.qkPager);
		assertEquals(6, pager.getAdapter().getCount());
		assertTrue(tour.findViewById(R.id.qkIndicator).isShown());
		String[] titles = tour.getResources().getStringArray(R.array.quick_tour_titles);
		for (int page = 0; page < 6; page++) {
			pager.setCurrentItem(page, false);
			AppDriver.idle(100);
			assertTrue(AppDriver.visibleTexts(pager).contains(titles[page]));
		}
		assertTrue(AppDriver.visibleTexts(pager).contains("See your rentals, invoices and profile from the menu."));
		AppDriver.withText(tour.getWindow().getDecorView(), tour.getString(R.string.button_close)).performClick();
		// "show again?": the positive button is "no", sent to the stand-in
		assertTrue(dialogShows(R.string.quick_tour_close_message));
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(AppDriver.waitFor(() -> AppDriver.front() instanceof DrawerActivity && !user(GIULIA).repeatTour, 10000));

		// the next login takes the new password and meets neither password change nor tour
		AppDriver.loginToDrawer(GIULIA, "NewPass12", true);
		assertTrue(AppStateManager.getInstance(app).isSaveCredentials());
	}

	@Test
	public void savedCredentialsStartGoesFromSplashThroughSyncToDrawer() {
		AppDriver.loginToDrawer(MARIO, PASSWORD, true);

		AppDriver.launch();
		AppDriver.idle(3500);
		boolean[] asked = new boolean[1];
		assertTrue(AppDriver.waitFor(() -> {
			asked[0] |= AppDriver.front() instanceof LoginActivity || dialogShows(R.string.save_credentials_title);
			return AppDriver.front() instanceof DrawerActivity;
		}, 15000));
		assertFalse(asked[0]);
		// the new process fetched the state, the platform settings and the company settings again
		AppStateManager state = AppStateManager.getInstance(app);
		assertNotNull(state.getServerTime());
		assertTrue(state.isPasswordModified());
		assertEquals("Car Sharing", state.loadContextApp().getAppName());
	}

	@Test
	public void failedFetchShowsItsDialogAndItsLoginStartsTheSyncAgain() {
		// the platform-settings path is out of service for a while
		HttpServer http = outOfService("/users/self/platforms");
		try {
			AppDriver.launch();
			submitLogin(AppDriver.idle(3500), MARIO, PASSWORD);
			assertTrue(AppDriver.waitFor(() -> dialogShows(R.string.splash_dialog_startup_error), 10000));
		} finally {
			http.removeContext("/users/self/platforms");
		}
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(AppDriver.waitFor(() -> AppDriver.front() instanceof LoginActivity, 5000));
		submitLogin(AppDriver.front(), MARIO, PASSWORD);
		assertTrue(AppDriver.waitFor(() -> dialogShows(R.string.save_credentials_title), 10000));
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(AppDriver.waitFor(() -> AppDriver.front() instanceof DrawerActivity, 10000));
	}

	/** Puts a path of the stand-in out of service (503) until the returned server's context is removed. */
	private static HttpServer outOfService(String path) {
		HttpServer http = (HttpServer) System.getProperties().get(CarSharingServer.class.getName() + ".httpServer");
		http.createContext(path, exchange -> {
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		return http;
	}

	@Test
	public void failedCompanySettingsFetchShowsItsDialogAndItsLogin() {
		HttpServer http = outOfService("/company_settings");
		try {
			AppDriver.launch();
			submitLogin(AppDriver.idle(3500), MARIO, PASSWORD);
			assertTrue(AppDriver.waitFor(() -> dialogShows(R.string.splash_dialog_startup_error), 10000));
		} finally {
			http.removeContext("/company_settings");
		}
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(AppDriver.waitFor(() -> AppDriver.front() instanceof LoginActivity, 5000));
	}

	@Test
	public void failedFirstPasswordChangeCanBeSentAgain() {
		AppDriver.launch();
		submitLogin(AppDriver.idle(3500), GIULIA, PASSWORD);
		assertTrue(AppDriver.waitFor(() -> AppDriver.front() instanceof PasswordChangeActivity, 10000));
		Activity change = AppDriver.front();
		((TextView) change.findViewById(R.id.newPassword)).setText("NewPass12");
		((TextView) change.findViewById(R.id.repeatNewPassword)).setText("NewPass12");
		View confirm = AppDriver.withText(change.getWindow().getDecorView(), change.getString(R.string.button_confirm));
		HttpServer http = outOfService("/accounts/self/password");
		try {
			confirm.performClick();
			assertTrue(AppDriver.waitFor(() -> dialogShows(R.string.password_change_alert_error_message), 10000));
		} finally {
			http.removeContext("/accounts/self/password");
		}
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		confirm.performClick();
		assertTrue(AppDriver.waitFor(() -> dialogShows(R.string.save_credentials_title), 10000));
		assertEquals("NewPass12", user(GIULIA).password);
	}

	@Test
	public void requestWithoutSessionWaitsForLoginAndDictionaryKeepsHigherVersion() {
		AppDriver.loginToDrawer(MARIO, PASSWORD, false);
		AppStateManager state = AppStateManager.getInstance(app);
		// the map downloaded the dictionary (and its other requests are answered)
		assertTrue(AppDriver.waitFor(() -> state.getErrorCodes() != null && !requestsPending(), 10000));
		assertEquals(1, state.getErrorCodes().getVersionNumber());

		// a newer dictionary, asked for without a session: the login screen, then the request
		serverDictionaryVersion(3);
		ApiClient.getInstance(app).clearSession();
		state.requestErrorCodes();
		assertTrue(AppDriver.waitFor(() -> AppDriver.front() instanceof LoginActivity, 5000));
		assertEquals(1, state.getErrorCodes().getVersionNumber());
		submitLogin(AppDriver.front(), MARIO, PASSWORD);
		assertTrue(AppDriver.waitFor(() -> state.getErrorCodes().getVersionNumber() == 3, 10000));
		assertTrue(AppDriver.front() instanceof DrawerActivity);

		// an older one does not replace it
		serverDictionaryVersion(2);
		ErrorDictionaryReceiver receiver = new ErrorDictionaryReceiver();
		new ErrorCodesDictionaryTask(receiver.createPendingIntent(app), app).doExecute();
		assertTrue(AppDriver.waitFor(() -> !receiver.isRegistered(), 10000));
		assertEquals(3, state.getErrorCodes().getVersionNumber());
	}

	/** Two vehicle fetches made without a session each get their own car once the login is done. */
	@Test
	public void vehicleFetchesWaitingForLoginKeepTheirOwnCar() {
		AppDriver.loginToDrawer(MARIO, PASSWORD, false);
		assertTrue(AppDriver.waitFor(() -> !requestsPending(), 10000));
		ApiClient.getInstance(app).clearSession();
		String[] plates = new String[2];
		String[] ids = { "101", "102" };
		for (int i = 0; i < 2; i++) {
			int n = i;
			ResponseReceiver receiver = new ResponseReceiver() {
				@Override
				public void handleResponse(Context context, Intent intent) {
					plates[n] = ((Veicolo) intent.getSerializableExtra("data")).getPlate();
				}
			};
			VehicleService.getInstance(app).fetchVehicle(receiver.createPendingIntent(app), ids[i]);
			// each opens its login screen; the user logs in on the last one
			assertTrue(AppDriver.waitFor(() -> AppDriver.front() instanceof LoginActivity, 5000));
		}
		submitLogin(AppDriver.front(), MARIO, PASSWORD);
		assertTrue(AppDriver.waitFor(() -> plates[0] != null && plates[1] != null, 10000));
		assertEquals("AB123CD", plates[0]);
		assertEquals("EF456GH", plates[1]);
	}
}
