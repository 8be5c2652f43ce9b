/*
 * Drives the running-rental screens under Robolectric: a rental is started by running the app's
 * pickup task directly, then the tests read the rental screen, the rental detail card, the
 * late-return report with its refusals, and a rental whose id exceeds float precision.
 * startRental, text and drawerItem are static so other tests reuse them; startRental returns the
 * new drawer only once its fuel or charge field has text, the sign that the rental was loaded. The
 * server clock is advanced to move time inside a rental, and server state is changed under the
 * lock that CarSharingServer.start returns.
 */
package com.landadex.pista.carsharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import androidx.test.platform.app.InstrumentationRegistry;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.landadex.pista.carsharing.activity.DettaglioNoleggioActivity;
import com.landadex.pista.carsharing.activity.DrawerActivity;
import com.landadex.pista.carsharing.activity.GmapActivity;
import com.landadex.pista.carsharing.activity.ReportDelayActivity;
import com.landadex.pista.carsharing.logging.DateUtils;
import com.landadex.pista.carsharing.model.Veicolo;
import com.landadex.pista.carsharing.network.ResponseReceiver;
import com.landadex.pista.carsharing.server.CarSharingServer;
import com.landadex.pista.carsharing.server.ServerState;
import com.landadex.pista.carsharing.task.InizioPickupTargaTask;
import com.targatelematics.whitelabel.carsharing.R;

/**
 * The rental in progress: its screen, the car card and the late-return report, against the
 * server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RentalTest {

	/**
	 * The server is started and reset before each test so every test sees the same seeded fleet.
	 */
	@Before
	public void startServer() {
		CarSharingServer.start();
		CarSharingServer.reset();
	}

	/** Location at a point, as the phone's GPS would give it. */
	static Location at(double lat, double lng) {
		// A GPS fix with the current time and 5 m accuracy, so location checks see a recent,
		// precise position.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/**
	 * Logs in as Mario, picks the car with this plate up through the app's pickup task at the
	 * car's position, opens the drawer as the pickup confirmation does and waits for the rental
	 * screen to show the rental and its car.
	 */
	static Activity startRental(String plate) {
		Activity drawer = AppDriver.loginToDrawer("mario.rossi@example.com", "Password1", false);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		// done[0] marks any answer and done[1] a successful one; an array is used because the
		// anonymous receiver cannot assign local variables.
		final boolean[] done = new boolean[2];
		ResponseReceiver receiver = new ResponseReceiver() {
			@Override
			public void handleResponse(Context context, Intent intent) {
				done[0] = done[1] = true;
			}

			@Override
			public void showError(Context context, Intent intent) {
				done[0] = true;
			}
		};
		// The pickup task reports back through this pending intent, which reaches the receiver
		// above.
		PendingIntent pi = receiver.createPendingIntent(drawer);
		// The pickup is made at the car's own coordinates, so the task's position matches the car.
		double lat = CarSharingServer.state().vehicleByPlate(plate).latitude;
		double lng = CarSharingServer.state().vehicleByPlate(plate).longitude;
		new InizioPickupTargaTask(plate, at(lat, lng), pi, drawer).doExecute();
		assertTrue(AppDriver.waitFor(() -> done[0], 10000));
		// A reply that reached only showError ends the wait but fails here.
		assertTrue("pickup refused", done[1]);
		Intent intent = new Intent(drawer, DrawerActivity.class);
		// NEW_TASK with CLEAR_TASK rebuilds the stack with a fresh drawer, which then loads the
		// rental, while the old drawer is finished.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		drawer.startActivity(intent);
		drawer.finish();
		Activity rentalScreen = AppDriver.front();
		// The fuel or charge field gets text only after the rental data arrives, so it marks the
		// screen as ready.
		assertTrue("rental screen not loaded", AppDriver.waitFor(() -> text(rentalScreen, R.id.txt_rifornimento_txt).length() > 0, 10000));
		return rentalScreen;
	}

	/** The text of the view with this id, "" while there is none. */
	static String text(Activity activity, int id) {
		TextView view = (TextView) activity.findViewById(id);
		// Returns an empty string while the view is not inflated, so waitFor conditions can poll
		// without null checks.
		return view == null ? "" : view.getText().toString();
	}

	/** A drawer entry, as the user taps it in the drawer's list. */
	static Activity drawerItem(Activity drawer, int position) {
		ListView list = (ListView) drawer.findViewById(R.id.navigation_drawer);
		// Runs the list's click handler for that position as a tap would; the result is whatever
		// activity is in front afterwards.
		list.performItemClick(null, position, position);
		return AppDriver.front();
	}

	@Test
	public void rentalScreenShowsRunningRentalAndItsMap() {
		Activity drawer = startRental("EF456GH");
		ServerState.Rental rental = CarSharingServer.state().activeRental(1);
		assertEquals("EF456GH", text(drawer, R.id.txt_active_boogking_targa));
		// The start date is compared in the app's own display format.
		assertEquals(DateUtils.reformatDate(rental.startDate), text(drawer, R.id.txt_active_date_start));
		assertEquals(drawer.getString(R.string.map_stato_elettrico), text(drawer, R.id.txt_rifornimento_label));
		// The electric label and the 90% reading come from the seeded car with this plate.
		assertEquals("90%", text(drawer, R.id.txt_rifornimento_txt));
		assertTrue(drawer.findViewById(R.id.label_bonus_charge).isShown());
		assertTrue(text(drawer, R.id.label_bonus_charge).contains(drawer.getString(R.string.tariffe)));

		drawer.findViewById(R.id.btn_vedi_mappa).performClick();
		Activity map = AppDriver.front();
		assertTrue("in front: " + map, map instanceof GmapActivity);
		// The map is opened with the active-booking flag and the rented vehicle as extras.
		assertTrue(map.getIntent().getBooleanExtra("FROM_PRENOTAZIONE_ACTIVE_BOOKING", false));
		assertEquals("EF456GH", ((Veicolo) map.getIntent().getSerializableExtra("VEICOLO_FROM_ACTIVE_BOOKING")).getPlate());

		// Back from the map 90 minutes into the rental: the screen asks the stand-in again.
		CarSharingServer.advanceClock(90 * 60000L);
		map.finish();
		assertTrue(AppDriver.waitFor(() -> "1h 31m".equals(text(drawer, R.id.txt_time_left)), 10000));
		// The expected cost is the 91 minutes shown times 0.29, with two decimals and the euro
		// sign, formatted in the default locale as the app formats it.
		assertEquals(String.format("%.2f", 91 * 0.29) + " \u20ac", text(drawer, R.id.txt_costo_text));
	}

	@Test
	public void carCardShowsVehicleAndRentalFromServer() throws Exception {
		Activity drawer = startRental("AB123CD");
		// Changed after pickup, so the card's 70% proves it fetched fresh data instead of reusing
		// the earlier value.
		CarSharingServer.state().vehicleByPlate("AB123CD").fuelLevel = 70;
		Activity card = drawerItem(drawer, 8);
		assertTrue("in front: " + card, card instanceof DettaglioNoleggioActivity);
		assertTrue(AppDriver.waitFor(() -> "70%".equals(text(card, R.id.levels)), 10000));
		assertEquals("AB123CD", text(card, R.id.plate));
		// Formatted in the same locale as the app, so the decimal separator matches.
		assertEquals(String.format("%.1f", 0f) + " km", text(card, R.id.driven));
		assertTrue(text(card, R.id.start_of_mission).length() > 0);
		assertTrue(card.findViewById(R.id.drop_off_button).isShown());
		// Leaving the card stops its poll.
		Field poller = DettaglioNoleggioActivity.class.getDeclaredField("poller");
		poller.setAccessible(true);
		DelayedAction poll = (DelayedAction) poller.get(card);
		assertTrue(poll.isArmed());
		card.finish();
		// finish alone does not drive the lifecycle here, so the pause is called directly; the
		// poll must be disarmed after it.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(card);
		assertFalse(poll.isArmed());
	}

	@Test
	public void lateReturnReachesServerAndRentalScreen() {
		Activity drawer = startRental("AB123CD");
		drawer.findViewById(R.id.btn_report_delay).performClick();
		Activity report = AppDriver.front();
		assertTrue("in front: " + report, report instanceof ReportDelayActivity);
		((TextView) report.findViewById(R.id.ed_delay_minutes)).setText("15");
		((Spinner) report.findViewById(R.id.spnReason)).setSelection(1);
		((TextView) report.findViewById(R.id.ed_delay_comment)).setText("Stuck in traffic");
		report.findViewById(R.id.btn_create_booking).performClick();
		assertTrue(AppDriver.waitFor(() -> AppDriver.front() == drawer, 10000));
		assertEquals(drawer.getString(R.string.delay_subitted), ShadowToast.getTextOfLatestToast());
		// The single delay must reach the server with the minutes, reason index and comment
		// exactly as entered.
		assertEquals("[{\"minuti\":15,\"motivazione\":1,\"commento\":\"Stuck in traffic\"}]",
				CarSharingServer.state().activeRental(1).delays.toString());
		assertEquals("0h 1m", text(drawer, R.id.txt_time_left));
	}

	@Test
	public void lateReturnWithoutMinutesOrRefusedStaysWithItsMessage() {
		Activity drawer = startRental("AB123CD");
		drawer.findViewById(R.id.btn_report_delay).performClick();
		Activity report = AppDriver.front();
		TextView minutes = (TextView) report.findViewById(R.id.ed_delay_minutes);
		report.findViewById(R.id.btn_create_booking).performClick();
		// With minutes empty, the field shows the required error and the report stays open.
		assertEquals(report.getString(R.string.login_error_field_required), String.valueOf(minutes.getError()));
		// the rental was dropped off meanwhile, so the server refuses the report
		synchronized (CarSharingServer.start()) {
			CarSharingServer.state().activeRental(1).state = "DROPOFF";
		}
		minutes.setText("15");
		report.findViewById(R.id.btn_create_booking).performClick();
		// The refusal keeps the report screen in front with the failure dialog instead of going
		// back.
		assertTrue(AppDriver.waitFor(() -> AppDriver.dialogTexts().contains(report.getString(R.string.submit_delay_failure_text)), 10000));
		assertTrue(AppDriver.front() == report);
	}

	/** A rental id past float precision (2^24 + 1) still names the running rental. */
	@Test
	public void rentalScreenFetchesRentalWithLargeId() {
		// Rental 1001 is given id 2^24; the check below requires the active rental's id to be 2^24
		// + 1, the first integer a float cannot hold exactly, so converting the id to float would
		// name a different rental.
		CarSharingServer.state().rental(1001).rentalId = 16777216;
		Activity drawer = startRental("EF456GH");
		assertEquals(16777217, CarSharingServer.state().activeRental(1).rentalId);
		assertEquals("EF456GH", text(drawer, R.id.txt_active_boogking_targa));
	}
}
