/*
 * A single Robolectric test follows a logout from the drawer's menu. It logs in with saved
 * credentials and a pre-pickup rental, relaunches, and logs out. It then checks that
 * save-credentials is cleared, the rental id is reset, the push instance id is removed, and the
 * server rejects both tokens. Finally a second user logs in, is asked again about saving
 * credentials, and starts with an epoch licence date that is replaced when her account arrives.
 * Two helpers query the server directly over HttpURLConnection, so token checks reflect the
 * server's own view rather than the app's.
 */
package com.landadex.pista.carsharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.landadex.pista.carsharing.activity.DrawerActivity;
import com.landadex.pista.carsharing.activity.LoginActivity;
import com.landadex.pista.carsharing.activity.SplashActivity;
import com.landadex.pista.carsharing.http.ApiClient;
import com.landadex.pista.carsharing.server.CarSharingServer;
import com.landadex.pista.carsharing.server.ServerState;
import com.targatelematics.whitelabel.carsharing.R;

/**
 * Logging out from the map's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

	/**
	 * The singletons and preferences checked below are all reached through this application.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Reset before each test, so a rental or tokens from another test cannot interfere.
	 */
	@Before
	public void startServer() {
		CarSharingServer.start();
		CarSharingServer.reset();
	}

	/** The HTTP status the stand-in gives a state request with this access token. */
	private static int stateStatus(String accessToken) {
		// Any I/O failure is rethrown unchecked so the method can be called inside a waitFor
		// lambda, which cannot throw checked exceptions.
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(CarSharingServer.baseUrl() + "users/self/state").openConnection();
			connection.setRequestProperty("Authorization", "Bearer " + accessToken);
			int status = connection.getResponseCode();
			connection.disconnect();
			return status;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Whether the map has shown the reserved car and its requests are answered. */
	private static boolean mapShowsReservation(AppStateManager state) {
		// All three must hold: the rental is pre-pickup, its vehicle is loaded, and no request of
		// the map is still pending.
		return state.isPrePickup() && state.getVehicle() != null && !SessionSyncTest.requestsPending();
	}

	/** The HTTP status of a refresh grant with this refresh token. */
	private static int refreshStatus(String refreshToken) throws Exception {
		// setDoOutput turns the request into a POST whose body is a form-encoded refresh grant.
		// The finally block disconnects even when reading the status throws.
		HttpURLConnection connection = (HttpURLConnection) new URL(CarSharingServer.baseUrl() + "oauth/token").openConnection();
		connection.setDoOutput(true);
		connection.getOutputStream().write(("grant_type=refresh_token&refresh_token=" + refreshToken).getBytes("UTF-8"));
		try {
			return connection.getResponseCode();
		} finally {
			connection.disconnect();
		}
	}

	@Test
	public void logoutRevokesTokensClearsRentalAndPushIdAndAsksToSaveCredentialsAgain() throws Exception {
		DrawerHubTest.arrangeRental("PRE_PICKUP");
		// The final true saves the credentials, which lets the relaunch below skip the login
		// screen.
		AppDriver.loginToDrawer(DrawerHubTest.MARIO, "Password1", true);
		SharedPreferences gcm = app.getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE);
		AppStateManager first = AppStateManager.getInstance(app);
		// Waits until a push instance id is stored, so the logout has one to remove.
		assertTrue(AppDriver.waitFor(() -> gcm.contains("instance_id") && mapShowsReservation(first), 10000));
		// a later start with the saved credentials, then the logout from the map's menu
		AppDriver.launch();
		AppDriver.idle(3500);
		assertTrue(AppDriver.waitFor(() -> AppDriver.front() instanceof DrawerActivity, 10000));
		Activity drawer = AppDriver.front();
		AppStateManager state = AppStateManager.getInstance(app);
		assertEquals(2001L, state.getRentalId().longValue());
		// the user looks at the map until its requests are answered
		assertTrue(AppDriver.waitFor(() -> mapShowsReservation(state), 10000));
		String access = ApiClient.getInstance(app).getAccessToken();
		String refresh = ApiClient.getInstance(app).getRefreshToken();
		assertNotNull(access);
		// A 200 here shows the token is valid before logout, so the later 401 comes from the
		// logout itself.
		assertEquals(200, stateStatus(access));

		// Save-credentials, the rental id and the splash change synchronously with the click.
		// Removal of the push id and revocation on the server are awaited afterwards.
		shadowOf(drawer).clickMenuItem(R.id.action_logout);
		assertFalse(state.isSaveCredentials());
		assertEquals(-1L, state.getRentalId().longValue());
		assertTrue(AppDriver.front() instanceof SplashActivity);
		assertTrue(AppDriver.waitFor(() -> !gcm.contains("instance_id") && stateStatus(access) == 401, 10000));
		// After the logout the server answers a refresh grant with this refresh token with 400.
		assertEquals(400, refreshStatus(refresh));

		// the login screen, and the save-credentials question once more, here for another user
		assertTrue(AppDriver.idle(3500) instanceof LoginActivity);
		assertFalse(ApiClient.getInstance(app).isAuthenticated());
		ServerState.User giulia = CarSharingServer.state().user("giulia.verdi@example.com");
		// These flags are changed on the server's user record before the second login.
		giulia.passwordModified = true;
		giulia.repeatTour = false;
		SessionSyncTest.submitLogin(AppDriver.front(), giulia.email, "Password1");
		assertTrue(AppDriver.waitFor(() -> SessionSyncTest.dialogShows(R.string.save_credentials_title), 10000));
		// her drawer holds no licence date of Mario's: the epoch until her account arrives
		synchronized (CarSharingServer.start()) {
			// The negative button declines saving her credentials.
			SessionSyncTest.answerDialog(AlertDialog.BUTTON_NEGATIVE);
			assertTrue(AppDriver.waitFor(() -> AppDriver.front() instanceof DrawerActivity, 10000));
			assertEquals(new Date(0), DrawerActivity.licenseExpiryDate);
		}
		// The server's date string is parsed to milliseconds; the drawer's static date must come
		// to equal it.
		Date expiry = new Date(ServerState.parse(giulia.licenseExpiryDate));
		assertTrue(AppDriver.waitFor(() -> expiry.equals(DrawerActivity.licenseExpiryDate), 10000));
	}
}
