/*
 * Drives the end of a rental through its screens against CarSharingServer, which is reset before
 * each test. A drop-off starts from the running rental's button or from the car card, passes the
 * DropoffInfoActivity checklist, and reaches the QR scan screen, which can hand over to the plate
 * screen. A matching code or plate closes the rental on the server and opens the rating screen; a
 * wrong plate, a position outside every lot or an already ended rental each end in a dialog
 * instead. Helpers push a generated QR frame into the scan screen's preview callback by
 * reflection, press buttons by their text, and count living activities through the lifecycle
 * monitor. Positions come from the shadow LocationManager or from the lat, lon and accuracy extras
 * the checklist passes on.
 */
package com.landadex.pista.carsharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.LocationManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.landadex.pista.carsharing.activity.FeedbackNoleggioActivity;
import com.landadex.pista.carsharing.activity.QrCodeScanActivity;
import com.landadex.pista.carsharing.activity.dropoff.DropoffInfoActivity;
import com.landadex.pista.carsharing.activity.dropoff.DropoffQrCodeActivity;
import com.landadex.pista.carsharing.activity.dropoff.DropoffStatoActivity;
import com.landadex.pista.carsharing.activity.dropoff.DropoffTargaActivity;
import com.landadex.pista.carsharing.server.CarSharingServer;
import com.landadex.pista.carsharing.server.ServerState;
import com.targatelematics.whitelabel.carsharing.R;

/**
 * Ending the rental: the checklist, the QR code or plate, the position, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DropoffTest {

	@Before
	public void startServer() {
		// start before reset, so each test begins without rentals or car states left by an earlier
		// test.
		CarSharingServer.start();
		CarSharingServer.reset();
	}

	static void click(Activity activity, int textId) {
		// Finds, anywhere in the window, the view showing the string behind textId and clicks it.
		AppDriver.withText(activity.getWindow().getDecorView(), activity.getString(textId)).performClick();
	}

	/**
	 * Hands the scan screen's preview callback a camera frame holding this QR code (Y800: the
	 * luminance plane first), as the camera does while the preview runs.
	 */
	static void showQrCode(QrCodeScanActivity scan, String text) throws Exception {
		// The QR code is encoded at the frame size, so each bitmap pixel maps to one luminance
		// byte below.
		int width = 640, height = 480;
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
		// A 4:2:0 frame holds width*height luminance bytes plus half as many for colour:
		// 640*480*3/2 = 460800 bytes; only the first 307200 are filled, and the colour part stays
		// zero.
		byte[] frame = new byte[width * height * 3 / 2];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Dark modules become luminance 0 and light ones 255; (byte) 255 is stored as -1
				// but reads as 255 when taken unsigned.
				frame[y * width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
			}
		}
		// camera and previewCallback are private fields of QrCodeScanActivity, reached by
		// reflection; renaming them there breaks this helper at run time.
		Field cameraField = QrCodeScanActivity.class.getDeclaredField("camera");
		cameraField.setAccessible(true);
		Field callbackField = QrCodeScanActivity.class.getDeclaredField("previewCallback");
		callbackField.setAccessible(true);
		// The frame goes to the callback together with the screen's own camera object, as a
		// running preview would deliver it.
		Camera camera = (Camera) cameraField.get(scan);
		((Camera.PreviewCallback) callbackField.get(scan)).onPreviewFrame(frame, camera);
	}

	/** How many activities of this type are alive (resumed, paused or stopped). */
	static int alive(Class<?> type) {
		int count = 0;
		// Finished and destroyed activities are not counted; an activity sits in one stage at a
		// time, so none is counted twice.
		for (Stage stage : new Stage[] {Stage.RESUMED, Stage.PAUSED, Stage.STOPPED}) {
			for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage)) {
				count += type.isInstance(activity) ? 1 : 0;
			}
		}
		return count;
	}

	/** Both checklist questions answered yes, then OK. */
	static void answerYes(DropoffInfoActivity info) {
		// The yes buttons check their radio groups; OK then checks both answers.
		info.findViewById(R.id.belongings_yes).performClick();
		info.findViewById(R.id.keys_in_drawer_yes).performClick();
		click(info, R.string.button_ok);
	}

	/** The QR screen's pencil, to the plate screen. */
	static Activity typePlateInstead(Activity scan) {
		// Tied to the layout: the preview's parent holds the button row as its fourth child (index
		// 3), and the pencil is that row's second child (index 1).
		ViewGroup buttons = (ViewGroup) ((ViewGroup) scan.findViewById(R.id.cameraPreview).getParent()).getChildAt(3);
		buttons.getChildAt(1).performClick();
		return AppDriver.front();
	}

	static void confirmPlate(Activity plateScreen, String plate) {
		((TextView) plateScreen.findViewById(R.id.plate_number)).setText(plate);
		// The typed plate is checked by the server against the rented car.
		click(plateScreen, R.string.button_confirm);
	}

	@Test
	public void rentalScreenDropoffByQrCodeClosesRentalThenRating() throws Exception {
		ServerState.Vehicle car = CarSharingServer.state().vehicleByPlate("EF456GH");
		// Set before the rental starts, so the drop-off counts as low charge: the bonus dialog
		// comes first and the car ends as LOW_CHARGE.
		car.fuelLevel = 15;
		Activity drawer = RentalTest.startRental("EF456GH");
		// User 1 is the logged-in user, whose active rental is the one just started.
		long rentalId = CarSharingServer.state().activeRental(1).rentalId;

		// Low charge: the bonus dialog first, its button goes on.
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The phone stands exactly at the car, so the position handed to the checklist falls in
		// the car's lot.
		shadowOf(lm).simulateLocation(RentalTest.at(car.latitude, car.longitude));
		drawer.findViewById(R.id.btn_dropOff).performClick();
		assertEquals(drawer.getString(R.string.pop_up_bonus_title), AppDriver.dialogTexts().get(0));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppDriver.waitFor(() -> AppDriver.front() instanceof DropoffInfoActivity, 10000));

		answerYes((DropoffInfoActivity) AppDriver.front());
		Activity scan = AppDriver.front();
		assertTrue("in front: " + scan, scan instanceof DropoffQrCodeActivity);
		// Moves the server clock 20 minutes on, so the closed rental has a duration to bill; the
		// check below expects at least 21 minutes.
		CarSharingServer.advanceClock(20 * 60000L);
		// The code is the plate with a CS- prefix, matching the rented car.
		showQrCode((QrCodeScanActivity) scan, "CS-EF456GH");
		assertTrue(AppDriver.waitFor(() -> AppDriver.front() instanceof FeedbackNoleggioActivity, 10000));
		// The rating screen gets the closed rental's id as the idNoleggioRec extra.
		assertEquals(rentalId, AppDriver.front().getIntent().getLongExtra("idNoleggioRec", 0));
		ServerState.Rental rental = CarSharingServer.state().rental(rentalId);
		assertEquals("DROPOFF", rental.state);
		assertTrue(rental.duration >= 21);
		// Cost is 0.29 per minute: 21 minutes gives 6.09, checked to within 0.005.
		assertEquals(rental.duration * 0.29, rental.cost, 0.005);
		// The position at the car puts the drop-off in lot 2.
		assertEquals(2, rental.dropoffIdParkingLot);
		assertEquals("LOW_CHARGE", car.state);
	}

	@Test
	public void checklistNeedsBothAnswersYes() {
		// The checklist opened directly, with the position extras a drop-off button would pass.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DropoffInfoActivity.class);
		intent.putExtra("lat", 45.0626);
		intent.putExtra("lon", 7.6782);
		intent.putExtra("accuracy", 5f);
		DropoffInfoActivity info = (DropoffInfoActivity) AppDriver.open(intent);
		String notAllowed = info.getString(R.string.dropoff_info_continue_not_allowed);

		click(info, R.string.button_ok);
		// The toast count runs from the start of the test: 3 after the first refused OK and 6
		// after the second, so each refusal shows three toasts, the latest being the not-allowed
		// text.
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals(notAllowed, ShadowToast.getTextOfLatestToast());
		info.findViewById(R.id.belongings_yes).performClick();
		((RadioGroup) info.findViewById(R.id.keys_in_drawer_radio)).getChildAt(1).performClick();
		// Belongings yes but keys answered with the group's second child is still refused, and the
		// checklist stays in front.
		click(info, R.string.button_ok);
		assertEquals(6, ShadowToast.shownToastCount());
		assertTrue(AppDriver.front() == info);

		answerYes(info);
		// The started intent is read from the application shadow; lat, lon and accuracy must reach
		// the QR screen unchanged.
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(DropoffQrCodeActivity.class.getName(), scan.getComponent().getClassName());
		assertEquals(45.0626, scan.getDoubleExtra("lat", 0), 1e-9);
		assertEquals(7.6782, scan.getDoubleExtra("lon", 0), 1e-9);
		assertEquals(5f, scan.getFloatExtra("accuracy", 0), 1e-9);
	}

	@Test
	public void carCardDropoffByPlateAfterAWrongPlate() {
		Activity drawer = RentalTest.startRental("AB123CD");
		long rentalId = CarSharingServer.state().activeRental(1).rentalId;
		// Drawer position 8 is the vehicle card.
		Activity card = RentalTest.drawerItem(drawer, 8);
		// The phone stands in the Porta Nuova lot, away from the car's own spot.
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// A position away from the car's own spot but inside a lot; the car's latitude must move
		// there after the drop-off.
		shadowOf(lm).simulateLocation(RentalTest.at(45.0634, 7.6770));
		card.findViewById(R.id.drop_off_button).performClick();
		assertTrue(AppDriver.waitFor(() -> AppDriver.front() instanceof DropoffInfoActivity, 10000));
		answerYes((DropoffInfoActivity) AppDriver.front());
		Activity plate = typePlateInstead(AppDriver.front());
		assertTrue("in front: " + plate, plate instanceof DropoffTargaActivity);

		// A plate of no rented car: the server refuses it with a dialog, and the rental stays in
		// PICKUP.
		confirmPlate(plate, "ZZ999ZZ");
		assertTrue(AppDriver.waitFor(() -> !AppDriver.dialogTexts().isEmpty(), 10000));
		// TARGA_ERRATA, in the words of the stand-in's error dictionary.
		assertTrue(AppDriver.dialogTexts().toString(), AppDriver.dialogTexts().contains("The plate is not valid."));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("PICKUP", CarSharingServer.state().rental(rentalId).state);

		// The same plate screen, still in front after the dialog, confirms the right plate.
		confirmPlate(plate, "AB123CD");
		assertTrue(AppDriver.waitFor(() -> AppDriver.front() instanceof FeedbackNoleggioActivity, 10000));
		// A further 500 ms lets any second rating screen appear; exactly one must be alive.
		AppDriver.waitFor(() -> false, 500);
		assertEquals("rating screens", 1, alive(FeedbackNoleggioActivity.class));
		ServerState.Rental rental = CarSharingServer.state().rental(rentalId);
		assertEquals("DROPOFF", rental.state);
		// The server moves the car to the phone's position at drop-off.
		assertEquals(45.0634, CarSharingServer.state().vehicleByPlate("AB123CD").latitude, 1e-9);
	}

	/** A rental that ended meanwhile is not dropped off again: the state fetched says it is done. */
	@Test
	public void carCardDropoffOfRentalEndedMeanwhile() {
		Activity drawer = RentalTest.startRental("AB123CD");
		Activity card = RentalTest.drawerItem(drawer, 8);
		// The rental is ended on the server after the card is shown, so the card's state is stale
		// when the button is pressed.
		CarSharingServer.state().activeRental(1).state = "DROPOFF";
		card.findViewById(R.id.drop_off_button).performClick();
		String done = card.getString(R.string.alert_title_dropoff_just_done);
		assertTrue(AppDriver.waitFor(() -> AppDriver.dialogTexts().contains(done), 10000));
		// The app's stored rental state is set back to LIBERO.
		assertEquals(AppStateManager.RentalState.LIBERO, AppStateManager.getInstance(card).getRentalState());
	}

	@Test
	public void positionOutsideParkingLotsIsRefused() throws Exception {
		RentalTest.startRental("AB123CD");
		long rentalId = CarSharingServer.state().activeRental(1).rentalId;
		// The scan screen as the checklist opens it, with a position in no parking lot.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DropoffQrCodeActivity.class);
		// Latitude 45.0500 lies in no parking lot; the code scanned is right, so only the position
		// is refused.
		intent.putExtra("lat", 45.0500);
		intent.putExtra("lon", 7.6782);
		intent.putExtra("accuracy", 5f);
		QrCodeScanActivity scan = (QrCodeScanActivity) AppDriver.open(intent);
		showQrCode(scan, "CS-AB123CD");
		assertTrue(AppDriver.waitFor(() -> !AppDriver.dialogTexts().isEmpty(), 10000));
		assertTrue(AppDriver.dialogTexts().toString(), AppDriver.dialogTexts().contains(scan.getString(R.string.pickup_error_deposit)));
		assertEquals("PICKUP", CarSharingServer.state().rental(rentalId).state);
		// The refusal leaves the scan screen in front for another try.
		assertTrue(AppDriver.front() == scan);
		// its call link, without the call permission, asks this screen for it
		TextView link = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_error_call_assistance_btn);
		((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
		// Without CALL_PHONE granted, the link makes the scan screen request that permission.
		assertEquals(Manifest.permission.CALL_PHONE, shadowOf(scan).getLastRequestedPermission().requestedPermissions[0]);
	}

	/** The condition report confirmed before the scan goes with the scan screen on to the plate screen. */
	@Test
	public void conditionReportGoesOnToThePlateScreen() {
		RentalTest.startRental("AB123CD");
		// The report screen is opened on its own over the running rental.
		Activity report = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), DropoffStatoActivity.class));
		report.findViewById(R.id.segnalazione_label_comments).performClick();
		((TextView) report.findViewById(R.id.segnalazione_notes)).setText("Dent on the left door");
		// Confirming the report opens the QR screen, carrying the report with it.
		click(report, R.string.button_confirm);
		Activity scan = AppDriver.front();
		assertTrue("in front: " + scan, scan instanceof DropoffQrCodeActivity);
		Activity plate = typePlateInstead(scan);
		assertTrue("in front: " + plate, plate instanceof DropoffTargaActivity);
		// The report travels as the Serializable SEGNALAZIONE extra; a missing extra fails the
		// equality below rather than throwing.
		Segnalazione sent = (Segnalazione) plate.getIntent().getSerializableExtra("SEGNALAZIONE");
		assertEquals("Dent on the left door", sent == null ? null : sent.getNotes());
	}
}
