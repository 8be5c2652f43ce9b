/*
 * Tests car pickup by QR code or by plate, the condition report, and retrying or abandoning a
 * pickup, checking rental and vehicle state on the server and in AppStateManager. Setup, device
 * positioning, dialog checks and server access come from ReservationTest. The frame helper draws a
 * real QR code into an NV21 camera frame. The scan helper uses reflection to pass that frame
 * straight to a scan screen's private preview callback with its camera. The find and click helpers
 * search the view tree for shown views, so buttons can be pressed by their labels.
 */
package com.landadex.pista.carsharing;

import static com.landadex.pista.carsharing.ReservationTest.CAR_LAT;
import static com.landadex.pista.carsharing.ReservationTest.CAR_LNG;
import static com.landadex.pista.carsharing.ReservationTest.dialogShows;
import static com.landadex.pista.carsharing.ReservationTest.position;
import static com.landadex.pista.carsharing.ReservationTest.press;
import static com.landadex.pista.carsharing.ReservationTest.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.ToggleButton;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.landadex.pista.carsharing.activity.DrawerActivity;
import com.landadex.pista.carsharing.activity.QrCodeScanActivity;
import com.landadex.pista.carsharing.activity.pickup.PickupAnnullaQrCodeActivity;
import com.landadex.pista.carsharing.activity.pickup.PickupAnnullaTargaActivity;
import com.landadex.pista.carsharing.activity.pickup.PickupConfermaActivity;
import com.landadex.pista.carsharing.activity.pickup.PickupConfermaAperturaActivity;
import com.landadex.pista.carsharing.activity.pickup.PickupConfermaRetryActivity;
import com.landadex.pista.carsharing.activity.pickup.PickupQrCodeActivity;
import com.landadex.pista.carsharing.activity.pickup.PickupTargaActivity;
import com.landadex.pista.carsharing.activity.pickup.WaitActivity;
import com.landadex.pista.carsharing.server.ServerState;
import com.targatelematics.whitelabel.carsharing.R;

/**
 * Picking up a car by QR code or plate, reporting its condition, and retrying or abandoning a
 * pickup that failed, against the server stand-in. Camera frames hold real QR codes.
 */
@RunWith(RobolectricTestRunner.class)
public class PickupTest {

	/**
	 * The 400-pixel code sits centred in a 640×480 frame: left = (640-400)/2 = 120, top =
	 * (480-400)/2 = 40.
	 */
	private static final int FRAME_WIDTH = 640, FRAME_HEIGHT = 480, CODE_SIZE = 400;

	@Before
	public void setUp() {
		// Runs ReservationTest's setup, so both test classes share the same server and login
		// preparation. Resetting the toasts means the latest toast can only come from this test.
		new ReservationTest().setUp();
		ShadowToast.reset();
	}

	/** A camera preview frame (NV21: the Y800 luminance plane, then grey chroma) showing the QR code. */
	static byte[] frame(String text) throws Exception {
		// In the returned BitMatrix, a true bit marks a dark module.
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, CODE_SIZE, CODE_SIZE);
		// NV21 holds a full-size luminance plane followed by chroma at half that size: 640×480 =
		// 307200 bytes, plus 153600, for 460800 in total.
		byte[] nv21 = new byte[FRAME_WIDTH * FRAME_HEIGHT * 3 / 2];
		// The value 128 makes the chroma neutral grey. The loop below then overwrites every
		// luminance byte.
		Arrays.fill(nv21, (byte) 128);
		int left = (FRAME_WIDTH - CODE_SIZE) / 2, top = (FRAME_HEIGHT - CODE_SIZE) / 2;
		for (int y = 0; y < FRAME_HEIGHT; y++) {
			for (int x = 0; x < FRAME_WIDTH; x++) {
				// Pixels outside the code area stay white (255). Inside it, frame pixel (120, 40)
				// reads code bit (0, 0), and a dark bit gives 0.
				boolean dark = x >= left && y >= top && x < left + CODE_SIZE && y < top + CODE_SIZE && code.get(x - left, y - top);
				nv21[y * FRAME_WIDTH + x] = (byte) (dark ? 0 : 255);
			}
		}
		return nv21;
	}

	/**
	 * Reads a private field that is declared on QrCodeScanActivity itself. f.get throws if the
	 * activity is not a QrCodeScanActivity or a subclass of it.
	 */
	private static Object scanner(Activity activity, String field) throws Exception {
		Field f = QrCodeScanActivity.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(activity);
	}

	/** The scan screen's camera delivers one preview frame showing the code. */
	static void scan(Activity screen, String code) throws Exception {
		((Camera.PreviewCallback) scanner(screen, "previewCallback")).onPreviewFrame(frame(code),
				(Camera) scanner(screen, "camera"));
		// Idling briefly lets the work posted by the frame run before the test makes its checks.
		AppDriver.idle(10);
	}

	/** The first shown view under root that passes the test, depth first. */
	static View find(View root, Predicate<View> test) {
		// A view matches only if it is shown, and a view inside a hidden parent is never shown.
		// Even so, the children are still visited. The search is depth first, and a parent is
		// checked before its children.
		if (root.isShown() && test.test(root)) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), test);
				if (found != null) {
					return found;
				}
			}
		}
		// Null means nothing in this subtree matched.
		return null;
	}

	/** Clicks the shown button with this text. */
	static void click(Activity activity, int text) {
		String label = activity.getString(text);
		View button = find(activity.getWindow().getDecorView(),
				v -> v instanceof Button && label.contentEquals(((Button) v).getText()));
		// The label is the failure message, so a missing button is named in the test report.
		assertNotNull(label, button);
		button.performClick();
		AppDriver.idle(10);
	}

	/** Logs in beside vehicle 101, reserves it and opens the QR screen from its popup. */
	private static Activity reserveAndOpenScanner() {
		Activity drawer = ReservationTest.loginBesideCar();
		ReservationTest.reserve(drawer);
		// The popup's confirm button, after a reservation, leads to the QR scan screen.
		drawer.findViewById(R.id.btnOkPrenotazione).performClick();
		Activity front = AppDriver.idle(100);
		assertTrue("in front: " + front, front instanceof PickupQrCodeActivity);
		return front;
	}

	/** Reserves vehicle 101 and picks it up by its QR code, up to the condition report. */
	private static Activity pickUpReservedCar() throws Exception {
		Activity scanner = reserveAndOpenScanner();
		position(CAR_LAT + 0.0001, CAR_LNG + 0.0001);
		scan(scanner, "CS-AB123CD");
		assertTrue(AppDriver.waitFor(() -> AppDriver.front() instanceof PickupConfermaActivity, 10000));
		return AppDriver.front();
	}

	/** Job 14: the reserved car's QR code starts the rental and opens the condition report. */
	@Test
	public void pickupByQrCode() throws Exception {
		pickUpReservedCar();
		ServerState.Rental rental = server().activeRental(1);
		assertEquals("PICKUP", rental.state);
		assertEquals("IN_USE", server().vehicle("101").state);
		// The rental id stored by the app must equal the one the server created.
		assertEquals(rental.rentalId, AppStateManager.getInstance(AppDriver.front()).getRentalId().longValue());
	}

	/** Job 14's checks: no prefix, another car, and too far from the car are all refused. */
	@Test
	public void qrCodeChecks() throws Exception {
		Activity scanner = reserveAndOpenScanner();
		scan(scanner, "AB123CD");
		assertEquals(scanner.getString(R.string.qr_code_toast_invalid_code), ShadowToast.getTextOfLatestToast());
		// scanning starts again after 1.5 s
		AppDriver.idle(1600);
		scan(scanner, "CS-EF456GH");
		assertTrue(dialogShows("Il qrCode non corrisponde a quello dell'auto selezionata"));
		press(AlertDialog.BUTTON_POSITIVE);
		position(CAR_LAT + 0.01, CAR_LNG);
		scan(scanner, "CS-AB123CD");
		assertTrue(dialogShows(scanner.getString(R.string.pickup_error_vehicle_too_far)));
		// After all three refusals the rental is still before pickup, and the scan screen stays in
		// front.
		assertEquals("PRE_PICKUP", server().activeRental(1).state);
		assertTrue(AppDriver.front() == scanner);
	}

	/** Job 14 without the location permission: the position search ends, after 45 s, in its error. */
	@Test
	public void pickupWithoutLocationPermissionEndsInLocationError() throws Exception {
		Activity scanner = reserveAndOpenScanner();
		// The permissions are denied only after the scan screen is open, so that the location
		// search is what fails.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		scan(scanner, "CS-AB123CD");
		// Idles 46000 ms, beyond the 45 s search, so the location error has time to appear.
		AppDriver.idle(46000);
		assertTrue(dialogShows(scanner.getString(R.string.unable_to_acquire_location)));
		assertEquals("PRE_PICKUP", server().activeRental(1).state);
	}

	/** Job 14 without a reservation: the map's pickup button takes any car's code. */
	@Test
	public void directPickupFromMapButton() throws Exception {
		Activity drawer = ReservationTest.loginBesideCar();
		drawer.findViewById(R.id.direct_pickup_map_button).performClick();
		Activity scanner = AppDriver.idle(100);
		assertTrue("in front: " + scanner, scanner instanceof PickupQrCodeActivity);
		// No reservation was made, yet this code still starts a rental.
		scan(scanner, "CS-AB123CD");
		assertTrue(AppDriver.waitFor(() -> AppDriver.front() instanceof PickupConfermaActivity, 10000));
		assertEquals("PICKUP", server().activeRental(1).state);
	}

	/** Job 15: the reserved plate (case ignored) starts the rental; another plate is refused. */
	@Test
	public void pickupByPlate() throws Exception {
		Activity scanner = reserveAndOpenScanner();
		// The plate screen is opened by the first shown ImageButton on the scan screen.
		find(scanner.getWindow().getDecorView(), v -> v instanceof ImageButton).performClick();
		Activity plate = AppDriver.idle(100);
		assertTrue("in front: " + plate, plate instanceof PickupTargaActivity);
		EditText field = (EditText) plate.findViewById(R.id.plate_number);
		field.setText("EF456GH");
		click(plate, R.string.button_confirm);
		assertTrue(dialogShows("Targa inserita non corretta"));
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("PRE_PICKUP", server().activeRental(1).state);
		position(CAR_LAT + 0.0001, CAR_LNG + 0.0001);
		// A lowercase plate is accepted, which shows that case is ignored.
		field.setText("ab123cd");
		click(plate, R.string.button_confirm);
		assertTrue(AppDriver.waitFor(() -> AppDriver.front() instanceof PickupConfermaActivity, 10000));
		assertEquals("PICKUP", server().activeRental(1).state);
	}

	/** Job 16: the unanswered question is flagged; the answers, damage and notes reach the server. */
	@Test
	public void reportConditionAndConfirm() throws Exception {
		Activity report = pickUpReservedCar();
		// Confirming with no answers brings up the error dialog and does not leave the report.
		click(report, R.string.button_confirm);
		assertTrue(dialogShows(report.getString(R.string.segnalazione_error_message)));
		press(AlertDialog.BUTTON_POSITIVE);
		((RadioButton) report.findViewById(R.id.car_exterior_clean_no)).setChecked(true);
		((RadioButton) report.findViewById(R.id.car_interior_clean_yes)).setChecked(true);
		((ToggleButton) report.findViewById(R.id.front_left_problem_toggle)).setChecked(true);
		((ToggleButton) report.findViewById(R.id.rear_right_problem_toggle)).setChecked(true);
		// The comments label is clicked before the notes are typed.
		report.findViewById(R.id.segnalazione_label_comments).performClick();
		((EditText) report.findViewById(R.id.segnalazione_notes)).setText("Scratch on the bumper");
		click(report, R.string.button_confirm);
		assertTrue(AppDriver.waitFor(() -> AppDriver.front() instanceof DrawerActivity, 10000));
		JsonObject sent = server().activeRental(1).vehicleReports.get(0);
		assertEquals("PICKUP", sent.get("rentalAction").getAsString());
		assertEquals("Scratch on the bumper", sent.get("notes").getAsString());
		assertTrue(sent.toString(), sent.get("internallyCleaned").getAsBoolean());
		assertFalse(sent.toString(), sent.get("externallyCleaned").getAsBoolean());
		// Two toggles were set, so two body issues are sent.
		assertEquals(2, sent.getAsJsonArray("carBodyIssues").size());
		assertTrue(AppStateManager.getInstance(report).isPickup());
	}

	/** Job 17: two retries lead through the wait screens; abandoning by plate ends the pickup. */
	@Test
	public void retryThenAbandonPickup() throws Exception {
		// A one-second retry timeout keeps the wait screens short.
		ReservationTest.arrange(() -> server().rules.retryTimeoutSeconds = 1);
		Activity report = pickUpReservedCar();
		ServerState.Rental rental = server().activeRental(1);
		report.findViewById(R.id.txt_btn_retry).performClick();
		assertTrue(AppDriver.waitFor(() -> AppDriver.front() instanceof WaitActivity, 10000));
		// The first retry counts one unlock retry on the server.
		assertEquals(1, rental.unlockRetries);
		assertTrue(AppDriver.waitFor(() -> AppDriver.front() instanceof PickupConfermaAperturaActivity, 5000));
		click(AppDriver.front(), R.string.button_retry);
		assertTrue(AppDriver.waitFor(() -> AppDriver.front() instanceof PickupConfermaRetryActivity, 10000));
		// The second retry, made from the opening-confirmation screen, brings the count to two.
		assertEquals(2, rental.unlockRetries);
		click(AppDriver.front(), R.string.button_cancel);
		Activity scanner = AppDriver.idle(100);
		assertTrue("in front: " + scanner, scanner instanceof PickupAnnullaQrCodeActivity);
		// Another car's code is refused on the abandon scanner. The negative answer keeps that
		// screen open so the plate path can be tried.
		scan(scanner, "CS-EF456GH");
		assertTrue(dialogShows(scanner.getString(R.string.pickup_annulla_wrong_vehicle)));
		press(AlertDialog.BUTTON_NEGATIVE);
		find(scanner.getWindow().getDecorView(), v -> v instanceof ImageButton).performClick();
		Activity plate = AppDriver.idle(100);
		assertTrue("in front: " + plate, plate instanceof PickupAnnullaTargaActivity);
		((EditText) plate.findViewById(R.id.plate_number)).setText("AB123CD");
		click(plate, R.string.button_confirm);
		assertTrue(AppDriver.waitFor(() -> AppDriver.front() instanceof DrawerActivity, 10000));
		// Abandoning with the right plate cancels the rental, makes the car available again, and
		// marks the app state as libero.
		assertEquals("CANCELLED", rental.state);
		assertEquals("AVAILABLE", server().vehicle("101").state);
		assertTrue(AppStateManager.getInstance(plate).isLibero());
	}

	/** Job 17's wait screen, turned during the wait: only the screen alive goes on, once. */
	@Test
	public void waitScreenTurnedDuringTheWaitGoesOnOnce() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The wait lasts 500 ms and then should start the activity given in forwardIntent.
		Intent wait = new Intent(app, WaitActivity.class).putExtra("timeout", 500L)
				.putExtra("forwardIntent", new Intent(app, PickupConfermaRetryActivity.class));
		// Recreating the screen during the wait destroys it and builds a new one, so two screens
		// each start a wait.
		Robolectric.buildActivity(WaitActivity.class, wait).setup().recreate();
		// Sleeps 1500 ms, three times the timeout, so that both waits would have ended.
		Thread.sleep(1500);
		int forwarded = 0;
		// Drains the queue of started activities and counts how many intents were forwarded.
		while (shadowOf(app).getNextStartedActivity() != null) {
			forwarded++;
		}
		// Exactly one forward means the destroyed screen's wait did nothing.
		assertEquals(1, forwarded);
	}
}
