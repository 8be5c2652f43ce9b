/*
 * Drives the app under Robolectric to check push messaging from end to end: registration at
 * sign-in with retries while offline, the notification each message code posts, the reminder
 * dialogs that billing codes raise on the map, and the reset of the stored id at boot. Before each
 * test, startServer gives a fresh process, a started and reset server and the needed permissions.
 * push() replays the platform's delivery path (ordered broadcast, receiver, intent service, wake
 * lock) and returns what was posted. Small helpers read the app's and the GCM library's shared
 * preferences and the log, and waits go through AppDriver.waitFor so checks tolerate work the app
 * finishes later.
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.landadex.pista.carsharing.activity.DrawerActivity;
import com.landadex.pista.carsharing.activity.LoginActivity;
import com.landadex.pista.carsharing.activity.SplashActivity;
import com.landadex.pista.carsharing.gcm.GcmIntentService;
import com.landadex.pista.carsharing.gcm.GcmRegistrar;
import com.landadex.pista.carsharing.server.CarSharingServer;
import com.landadex.pista.carsharing.server.ServerState;
import com.targatelematics.whitelabel.carsharing.R;

/**
 * Push notifications (job 33: GCM registration after login, messages, boot) and the overdue-bill
 * and insolvency reminders they bring up on the map (job 34), against the GCM and server stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * Credentials of a seeded, active account; the first test types them into the login form, and
	 * the reminder test passes them to loginToDrawer.
	 */
	private static final String EMAIL = "mario.rossi@example.com";
	private static final String PASSWORD = "Password1";

	/**
	 * JUnit builds a new instance for each test, so the application and its notification manager
	 * are read afresh every time.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app
			.getSystemService(Context.NOTIFICATION_SERVICE);

	/**
	 * Runs before each test in this order: a fresh app process first, then the server started and
	 * reset, so state a test changes, such as read flags or a registration id, does not carry into
	 * the next.
	 */
	@Before
	public void startServer() throws Exception {
		AppDriver.newProcess();
		CarSharingServer.start();
		CarSharingServer.reset();
		// the sender of GCM messages is the platform's GCM service, which holds this permission
		shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND",
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	/** The registration id the app keeps. */
	private String storedId() {
		// Null means the app never wrote an id, while the boot test expects an empty string after
		// the reset, so the two cases stay distinct.
		return app.getSharedPreferences("carsharing_store", Context.MODE_PRIVATE).getString("registration_id", null);
	}

	/** The random id the GCM stand-in keeps until unregister. */
	private String gcmInstanceId() {
		// Turns null once the instance id is removed, which is how the first test confirms that
		// logout deleted the id.
		return app.getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE).getString("instance_id", null);
	}

	private SharedPreferences gcmPreferences() {
		// Holds the appVersion that the registrar compares with the installed versionCode before
		// trusting a stored id.
		return app.getSharedPreferences("GCMPreferences", Context.MODE_PRIVATE);
	}

	/**
	 * Replaces the active network with a Wi-Fi one, either CONNECTED or DISCONNECTED; the
	 * registration test flips it so the first attempt fails and a later one succeeds.
	 */
	private void setConnected(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	private static boolean logged(String text) {
		// True if any line logged under the tag CarSharing contains the text; it lets a test wait
		// for the registrar's back-off message instead of sleeping a fixed time.
		return ShadowLog.getLogsForTag("CarSharing").stream().anyMatch(item -> item.msg.contains(text));
	}

	/**
	 * Delivers a GCM message as the platform does: an ordered RECEIVE broadcast that reaches the
	 * manifest's receiver, which starts the intent service with a wake lock; the service runs until
	 * it releases the lock. Returns the notification posted, or null.
	 */
	private Notification push(String code) {
		// Clearing first means a non-null result can only come from this message, and a null
		// result really means nothing was posted.
		notifications.cancelAll();
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// The category and the package limit the broadcast to this app's receiver, as a real GCM
		// delivery does.
		message.addCategory(app.getPackageName());
		message.setPackage(app.getPackageName());
		message.putExtra("from", "YOUR_GCM_SENDER_ID");
		message.putExtra("code", code);
		// The rental id sent here is the 1001 that the past-due dialog is later expected to show.
		message.putExtra("idNoleggio", "1001");
		app.sendOrderedBroadcast(message, null);
		// idle(0) runs the main looper once, so the receiver has queued its service start before
		// it is read.
		AppDriver.idle(0);
		// Robolectric only records started services, so the test takes the recorded intent, checks
		// that it names GcmIntentService, and creates and starts that service with it.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
		// The service holds the wake lock until it finishes, so a released lock marks the end of
		// its work; the wait gives up after 10 seconds.
		assertTrue(AppDriver.waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld(), 10000));
		// Each code's notification is read at id 2; null means none was posted.
		return shadowOf(notifications).getNotification(2);
	}

	private static String title(Notification n) {
		// Title and text are read from the extras that the notification builder fills in.
		return n.extras.getString(Notification.EXTRA_TITLE);
	}

	private static String text(Notification n) {
		// Null when no text was set, as the table in the second test expects for both billing
		// codes.
		CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
		return text == null ? null : text.toString();
	}

	@Test
	public void firstLoginRegistersWithRetriesAndLogoutDeletesId() throws Exception {
		// Offline from the start, so the registration attempt that sign-in triggers fails.
		setConnected(false);
		AppDriver.launch();
		// Lets the splash screen hand over and returns the activity in front, the login form.
		Activity login = AppDriver.idle(3500);
		((TextView) login.findViewById(R.id.email)).setText(EMAIL);
		((TextView) login.findViewById(R.id.password_login_activity)).setText(PASSWORD);
		login.findViewById(R.id.email_sign_in_button).performClick();
		// without a network the first attempt fails and the registrar backs off before the next
		assertTrue(AppDriver.waitFor(() -> logged("Sleeping for"), 10000));
		ServerState.User user = CarSharingServer.state().user(EMAIL);
		// An empty string, not null, marks a user with no push id at the server.
		assertEquals("", user.mobilePushNotificationId);
		setConnected(true);
		// Back online, the next retry succeeds and the server receives the id.
		assertTrue(AppDriver.waitFor(() -> !user.mobilePushNotificationId.isEmpty(), 10000));
		String id = user.mobilePushNotificationId;
		// The id must begin with package, sender and the GCM instance id, which ties it to this
		// install; the message argument prints the id on failure.
		assertTrue(id, id.startsWith(app.getPackageName() + ":YOUR_GCM_SENDER_ID:" + gcmInstanceId()));
		// The same id also has to be stored locally; the second half of the test shows a later
		// process can then restore the session without registering again.
		assertTrue(AppDriver.waitFor(() -> id.equals(storedId()), 5000));
		String question = app.getString(R.string.save_credentials_title);
		// The save-credentials question comes after registration; accepting it is what lets the
		// relaunch below restore the session.
		assertTrue(AppDriver.waitFor(() -> AppDriver.dialogTexts().contains(question), 10000));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppDriver.waitFor(() -> AppDriver.front() instanceof DrawerActivity, 10000));

		// a new process restores the saved session without registering again; logout still
		// deletes the id at GCM
		AppDriver.newProcess();
		AppDriver.launch();
		// Calling idle(500) inside the condition keeps the looper turning until the drawer reaches
		// the front.
		assertTrue(AppDriver.waitFor(() -> AppDriver.idle(500) instanceof DrawerActivity, 15000));
		shadowOf(AppDriver.front()).clickMenuItem(R.id.action_logout);
		// Logout must reach GCM; a null instance id shows that the unregister happened.
		assertTrue(AppDriver.waitFor(() -> gcmInstanceId() == null, 5000));
	}

	@Test
	public void eachCodePostsItsNotificationAndUnknownPostsNothing() throws Exception {
		// Each row holds a code, the expected title and the expected text, with null where a code
		// posts no body text.
		String[][] expected = {
				{ "PRE_PICKUP_WARNING", app.getString(R.string.notification_prepickup_warning_title),
						app.getString(R.string.notification_prepickup_warning_text) },
				{ "PRE_PICKUP_EXPIRED", app.getString(R.string.notification_prepickup_expired_title),
						app.getString(R.string.notification_prepickup_expired_text) },
				{ "PAST_DUE_BILL", app.getString(R.string.alert_past_due_title_notification), null },
				{ "INSOLVENT", app.getString(R.string.alert_insolvent_title_notification), null },
				{ "ANOMALIA_AUTONOMIA_INSUFFICIENTE_WARNING", app.getString(R.string.notification_fuori_area_warning_title),
						app.getString(R.string.notification_autonomia_warning) },
				{ "ANOMALIA_AUTONOMIA_INSUFFICIENTE_ERROR", app.getString(R.string.notification_fuori_area_warning_title),
						app.getString(R.string.notification_autonomia_error) } };
		// Kept outside the loop so the last notification can be tapped afterwards.
		Notification n = null;
		for (String[] row : expected) {
			n = push(row[0]);
			// The code is the failure message, so a broken row names itself.
			assertEquals(row[0], row[1], title(n));
			assertEquals(row[0], row[2], text(n));
			assertTrue(row[0], n.contentIntent != null);
		}
		// a tap closes the notification and opens the app afresh from the splash screen
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		// Fires the PendingIntent as a tap would; Robolectric records the activity it starts.
		n.contentIntent.send();
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
		// CLEAR_TASK means a tap restarts the app at the splash screen instead of resuming
		// whatever screen was open.
		assertTrue((tap.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		AppDriver.open(tap);
		// No session exists in this test, so the splash screen leads to login.
		assertTrue(AppDriver.idle(3500) instanceof LoginActivity);
		// An unknown code must leave id 2 empty; because push cancels everything first, an earlier
		// notification cannot hide a failure.
		assertNull(push("SOMETHING_ELSE"));
	}

	@Test
	public void pastDueAndInsolventPushesShowRemindersOnMapUntilRead() {
		// A second notification of type INSOLVENT for user 1 is added beside the seeded entry at
		// index 0.
		ServerState.Notification insolvent = new ServerState.Notification();
		insolvent.idNotification = 2;
		insolvent.idUser = 1;
		insolvent.type = "INSOLVENT";
		CarSharingServer.state().notifications.add(insolvent);
		// Index 0 is taken as the seeded past-due bill; its isRead flag is watched after the
		// dialog is accepted.
		ServerState.Notification bill = CarSharingServer.state().notifications.get(0);
		Activity drawer = AppDriver.loginToDrawer(EMAIL, PASSWORD, false);
		// a trip to another screen and back to the map keeps the reminders coming
		RentalTest.drawerItem(drawer, 2).finish();
		assertTrue(AppDriver.front() == drawer);
		// Remembered so a newly shown dialog can be told apart from an older one.
		Dialog before = ShadowDialog.getLatestDialog();

		push("PAST_DUE_BILL");
		assertTrue(AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != before
				&& AppDriver.dialogTexts().contains(app.getString(R.string.alert_past_due_title_notification)), 10000));
		// Joins every text in the dialog with spaces so one contains check covers rental id,
		// amount and date parts together.
		String message = String.join(" ", AppDriver.dialogTexts());
		assertTrue(message, message.contains("1001") && message.contains("7.08") && message.contains("/6/2024"));
		Dialog shown = ShadowDialog.getLatestDialog();
		((AlertDialog) shown).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Accepting the dialog must mark the bill read at the server.
		assertTrue(AppDriver.waitFor(() -> bill.isRead, 10000));
		// Runs the main looper for a while before the next push.
		AppDriver.idle(700);

		// read at the server, so the next push shows the insolvency alone
		push("PAST_DUE_BILL");
		// With the bill read, no new dialog may appear within 3 seconds, so assertFalse expects
		// the wait to time out.
		assertFalse(AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != shown, 3000));
		push("INSOLVENT");
		assertTrue(AppDriver.waitFor(() -> AppDriver.dialogTexts()
				.contains(app.getString(R.string.alert_text_notification_insolvent_message)), 10000));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Accepting the insolvency reminder marks that notification read as well.
		assertTrue(AppDriver.waitFor(() -> insolvent.isRead, 10000));
	}

	@Test
	public void bootResetsStoredRegistrationAndIdCountsOnlyForItsAppVersion() throws Exception {
		AppDriver.newProcess();
		GcmRegistrar registrar = GcmRegistrar.getInstance(app);
		app.getSharedPreferences("carsharing_store", Context.MODE_PRIVATE).edit().putString("registration_id", "old").commit();
		// The installed versionCode is what the registrar compares with the appVersion saved in
		// GCMPreferences.
		int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
		gcmPreferences().edit().putInt("appVersion", version).commit();
		// With matching versions, the stored id is returned as it is.
		assertEquals("old", registrar.getRegistrationId());
		gcmPreferences().edit().putInt("appVersion", version + 1).commit();
		// With the saved version one ahead, the same stored id reads as empty, which forces a new
		// registration.
		assertEquals("", registrar.getRegistrationId());

		AppDriver.newProcess();
		// A boot broadcast in a new process must empty the stored id and write back the current
		// versionCode, as the two checks below show.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppDriver.idle(0);
		assertEquals("", storedId());
		assertEquals(version, gcmPreferences().getInt("appVersion", -1));
	}
}
