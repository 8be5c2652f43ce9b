package com.landadex.pista.carsharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.google.gson.Gson;
import com.landadex.pista.carsharing.activity.CreateBookingActivity;
import com.landadex.pista.carsharing.activity.DrawerActivity;
import com.landadex.pista.carsharing.activity.GmapActivity;
import com.landadex.pista.carsharing.activity.ModifyBookingActivity;
import com.landadex.pista.carsharing.activity.NextActiveBookingActivity;
import com.landadex.pista.carsharing.activity.pickup.PickupQrCodeActivity;
import com.landadex.pista.carsharing.model.Solution;
import com.landadex.pista.carsharing.network.ResponseReceiver;
import com.landadex.pista.carsharing.server.CarSharingServer;
import com.landadex.pista.carsharing.server.ServerState;
import com.landadex.pista.carsharing.task.CreateBookingTask;
import com.targatelematics.whitelabel.carsharing.R;

/**
 * Bookings in advance against the server stand-in: planning one from the drawer's bookings screen
 * (search, confirm, alternatives, nothing found, the date rules), changing one from its detail, and
 * the list of upcoming bookings with the detail's actions.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingTest {

	private static final SimpleDateFormat SCREEN = new SimpleDateFormat("dd/MM/yyyy HH:mm");

	@Before
	public void setUp() {
		CarSharingServer.start();
		CarSharingServer.reset();
		ShadowToast.reset();
	}

	/** The booking screens opened, whose pollers run in real time. */
	private final List<Activity> polling = new ArrayList<Activity>();

	/** No poll may outlive the test. */
	@After
	public void stopPollers() throws Exception {
		for (Activity a : polling) {
			Field poller = a.getClass().getDeclaredField("poller");
			poller.setAccessible(true);
			if (poller.get(a) != null) {
				((DelayedAction) poller.get(a)).cancel();
			}
		}
	}

	/** Tomorrow at the given hour, as the screens show dates. */
	private static Calendar tomorrowAt(int hour) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	private static String screen(Calendar c) {
		return SCREEN.format(c.getTime());
	}

	/** A booking of user 1 held at the server, from start (ms) for two hours at Porta Nuova. */
	private static ServerState.Booking seedBooking(long start) {
		ServerState.Booking b = new ServerState.Booking();
		b.codicePrenotazione = 5001;
		b.idUser = 1;
		b.dataInizio = ServerState.format(start);
		b.dataFine = ServerState.format(start + 2 * 3600000L);
		b.stato = "ATTIVA";
		b.idDeposit = 1;
		b.idVehicleType = 1L;
		b.idDestinazione = 1L;
		b.vehicleId = "101";
		synchronized (CarSharingServer.start()) {
			CarSharingServer.state().bookings.add(b);
		}
		return b;
	}

	/** Logs in and picks the drawer's bookings item; the booking form's lists arrive with the drawer. */
	private static Activity openBookings() {
		Activity drawer = AppDriver.loginToDrawer("mario.rossi@example.com", "Password1", false);
		AppStateManager session = AppStateManager.getInstance(drawer);
		assertTrue(AppDriver.waitFor(() -> session.getDeposits() != null && session.getVehicleTypes() != null
				&& session.getDestinations() != null, 10000));
		// the drawer's list is the root of its <fragment>, so it carries the fragment's id
		ListView items = (ListView) drawer.findViewById(R.id.navigation_drawer);
		items.performItemClick(null, 1, 1);
		AppDriver.idle(100);
		return drawer;
	}

	/** From the empty bookings screen, its "New booking" button opens the booking form. */
	private static CreateBookingActivity openForm() {
		Activity drawer = openBookings();
		View create = drawer.findViewById(R.id.pickUpButton);
		assertEquals("New booking", ((android.widget.Button) create).getText().toString());
		create.performClick();
		Activity front = AppDriver.front();
		assertTrue("in front: " + front, front instanceof CreateBookingActivity);
		AppDriver.idle(100);
		return (CreateBookingActivity) front;
	}

	/** Sets a date field through its date-time picker. */
	private static void pick(Activity form, int field, Calendar c) {
		form.findViewById(field).performClick();
		AppDriver.idle(100);
		DialogFragment picker = (DialogFragment) form.getFragmentManager().findFragmentByTag("TAG");
		View dialog = picker.getDialog().getWindow().getDecorView();
		((DatePicker) dialog.findViewById(R.id.datePicker1)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));
		TimePicker time = (TimePicker) dialog.findViewById(R.id.timePicker1);
		time.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
		time.setCurrentMinute(c.get(Calendar.MINUTE));
		dialog.findViewById(R.id.btnOk).performClick();
		AppDriver.idle(100);
	}

	/** Fills the form (spinner positions: deposit, vehicle type, destination) and searches. */
	private static void search(Activity form, String start, String end, int deposit, int type, int destination,
			boolean ztl) {
		((EditText) form.findViewById(R.id.ed_new_booking_date_pickup)).setText(start);
		((EditText) form.findViewById(R.id.ed_new_booking_date_delivery)).setText(end);
		((Spinner) form.findViewById(R.id.spn__new_booking_deposit)).setSelection(deposit);
		((Spinner) form.findViewById(R.id.spn__new_booking_vehicle)).setSelection(type);
		((Spinner) form.findViewById(R.id.spn__new_booking_destinazione)).setSelection(destination);
		((CheckBox) form.findViewById(R.id.chb_ztl)).setChecked(ztl);
		form.findViewById(R.id.pickUpButton).performClick();
	}

	private static boolean dialogShows(String text) {
		return AppDriver.waitFor(() -> String.join("\n", AppDriver.dialogTexts()).contains(text), 10000);
	}

	private static void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
	}

	/** Runs the main looper until the app asks for an activity of that type, without opening it. */
	private static Intent waitStarted(Class<?> type) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
			if (next != null && type.getName().equals(next.getComponent().getClassName())) {
				return next;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		return null;
	}

	private static ServerState.Booking onlyBooking() {
		List<ServerState.Booking> bookings = CarSharingServer.state().bookings;
		assertEquals(1, bookings.size());
		return bookings.get(0);
	}

	/** Job 21: the form's lists come from the server; a found solution is confirmed and created. */
	@Test
	public void planBooking() {
		CreateBookingActivity form = openForm();
		assertEquals(3, ((Spinner) form.findViewById(R.id.spn__new_booking_deposit)).getCount());
		assertEquals("Utilitaria", ((Spinner) form.findViewById(R.id.spn__new_booking_vehicle)).getItemAtPosition(0).toString());
		pick(form, R.id.ed_new_booking_date_pickup, tomorrowAt(10));
		pick(form, R.id.ed_new_booking_date_delivery, tomorrowAt(12));
		assertEquals(screen(tomorrowAt(10)), ((EditText) form.findViewById(R.id.ed_new_booking_date_pickup)).getText().toString());
		assertEquals(screen(tomorrowAt(12)), ((EditText) form.findViewById(R.id.ed_new_booking_date_delivery)).getText().toString());
		// Porta Nuova, a small car, to the airport
		((Spinner) form.findViewById(R.id.spn__new_booking_destinazione)).setSelection(1);
		form.findViewById(R.id.pickUpButton).performClick();
		assertTrue(dialogShows("Parking lot: Porta Nuova"));
		assertTrue(AppDriver.dialogTexts().toString().contains("Vehicle: Utilitaria"));
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(AppDriver.waitFor(() -> AppDriver.front() instanceof DrawerActivity, 10000));
		ServerState.Booking b = onlyBooking();
		assertEquals("ATTIVA", b.stato);
		assertEquals(1, b.idDeposit);
		assertEquals("101", b.vehicleId);
		assertEquals(Long.valueOf(2), b.idDestinazione);
		assertEquals(tomorrowAt(10).getTimeInMillis(), ServerState.parse(b.dataInizio));
		// the state fetched after creating knows the new booking
		assertEquals(Long.valueOf(b.codicePrenotazione), AppStateManager.getInstance(form).getBookingId());
	}

	/**
	 * Job 21's other answers: with no car at the deposit the alternatives are offered and one is
	 * booked; with none anywhere, the empty-result message with the company's text.
	 */
	@Test
	public void alternativesAndNothingFound() {
		CreateBookingActivity form = openForm();
		// an electric car at Porta Nuova: only Piazza Castello has one
		search(form, screen(tomorrowAt(10)), screen(tomorrowAt(12)), 0, 1, 0, false);
		assertTrue(dialogShows("alternatives"));
		press(AlertDialog.BUTTON_POSITIVE);
		AppDriver.idle(300);
		DialogFragment chooser = (DialogFragment) form.getFragmentManager().findFragmentByTag("");
		ListView alternatives = (ListView) chooser.getDialog().findViewById(R.id.list_alternative_car);
		assertEquals(1, alternatives.getCount());
		assertTrue(AppDriver.visibleTexts(alternatives).contains("Piazza Castello"));
		alternatives.getChildAt(0).findViewById(R.id.btn_open_car_al).performClick();
		assertTrue(AppDriver.waitFor(() -> AppDriver.front() instanceof DrawerActivity, 10000));
		assertEquals("102", onlyBooking().vehicleId);

		// a saloon with ZTL access: there is none
		CarSharingServer.reset();
		form = openForm();
		search(form, screen(tomorrowAt(10)), screen(tomorrowAt(12)), 2, 2, 0, true);
		assertTrue(dialogShows("No vehicle is available for your search. No vehicle is free at that deposit for those times."));
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(CarSharingServer.state().bookings.isEmpty());
		assertTrue(AppDriver.front() instanceof CreateBookingActivity);
	}

	/** Empty dates, an end not after the start and a start within 5 minutes show invalid_date and send nothing. */
	@Test
	public void badDatesShowInvalidDate() {
		CreateBookingActivity form = openForm();
		android.app.Dialog before = ShadowDialog.getLatestDialog();
		Calendar soon = Calendar.getInstance();
		soon.add(Calendar.MINUTE, 3);
		Calendar later = Calendar.getInstance();
		later.add(Calendar.HOUR_OF_DAY, 2);
		String[][] bad = { { "", screen(tomorrowAt(12)) }, { screen(tomorrowAt(10)), screen(tomorrowAt(10)) },
				{ screen(soon), screen(later) } };
		for (String[] dates : bad) {
			ShadowToast.reset();
			search(form, dates[0], dates[1], 0, 0, 0, false);
			AppDriver.idle(100);
			assertEquals(dates[0] + " - " + dates[1], "Invalid dates", ShadowToast.getTextOfLatestToast());
		}
		// no search was started
		assertTrue(before == ShadowDialog.getLatestDialog());
		// ten minutes ahead is accepted and searched
		ShadowToast.reset();
		soon.add(Calendar.MINUTE, 7);
		search(form, screen(soon), screen(later), 0, 0, 0, false);
		assertTrue(dialogShows("Parking lot: Porta Nuova"));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	/** Opens the detail of the one booking that the bookings screen lists; its poll stops with the test. */
	private Activity openOnlyBookingDetail() {
		Activity drawer = openBookings();
		ListView list = (ListView) drawer.findViewById(R.id.booking_listview);
		assertTrue(AppDriver.waitFor(() -> list.getChildCount() == 1, 10000));
		list.performItemClick(list.getChildAt(0), 0, 0);
		Activity detail = AppDriver.front();
		polling.add(detail);
		AppDriver.idle(100);
		return detail;
	}

	/** Job 22: the bookings screen lists the booking; its detail polls it, opens the map and deletes it. */
	@Test
	public void manageUpcomingBookings() {
		ServerState.Booking b = seedBooking(tomorrowAt(10).getTimeInMillis());
		Activity drawer = openBookings();
		ListView list = (ListView) drawer.findViewById(R.id.booking_listview);
		assertTrue(AppDriver.waitFor(() -> list.getChildCount() == 1, 10000));
		assertTrue(AppDriver.visibleTexts(list).containsAll(List.of("Porta Nuova", "Not assigned yet", "5001")));
		list.performItemClick(list.getChildAt(0), 0, 0);
		Activity detail = AppDriver.front();
		polling.add(detail);
		assertTrue("in front: " + detail, detail instanceof NextActiveBookingActivity);
		AppDriver.idle(100);
		List<String> texts = AppDriver.visibleTexts(detail.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.containsAll(List.of("5001", screen(tomorrowAt(10)), screen(tomorrowAt(12)),
				"Porta Nuova", "Torino centro", "Not assigned yet", "Your booking")));

		// the poll shows what the server holds now
		b.dataFine = ServerState.format(tomorrowAt(13).getTimeInMillis());
		((NextActiveBookingActivity) detail).run();
		assertTrue(AppDriver.waitFor(() -> AppDriver.visibleTexts(detail.getWindow().getDecorView())
				.contains(screen(tomorrowAt(13))), 10000));

		detail.findViewById(R.id.gotomap_image).performClick();
		assertTrue(AppDriver.front() instanceof GmapActivity);
		polling.add(AppDriver.front());
		AppDriver.front().finish();
		assertTrue(AppDriver.front() == detail);

		// a later booking, made meanwhile, is the one held once this one is deleted
		seedBooking(tomorrowAt(18).getTimeInMillis()).codicePrenotazione = 5002;
		detail.findViewById(R.id.delete_image).performClick();
		assertTrue(dialogShows("Confermi"));
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(AppDriver.waitFor(() -> "ANNULLATA".equals(b.stato), 10000));
		assertTrue(AppDriver.waitFor(() -> AppDriver.front() instanceof DrawerActivity, 10000));
		assertEquals(Long.valueOf(5002), AppStateManager.getInstance(detail).getBookingId());
	}

	/** Job 22: the map of the current booking goes back to the drawer once a poll finds it ended. */
	@Test
	public void bookingMapLeavesOnceBookingEnds() {
		ServerState.Booking b = seedBooking(tomorrowAt(10).getTimeInMillis());
		Activity detail = openOnlyBookingDetail();
		detail.findViewById(R.id.gotomap_image).performClick();
		Activity map = AppDriver.front();
		assertTrue("in front: " + map, map instanceof GmapActivity);
		polling.add(map);
		synchronized (CarSharingServer.start()) {
			b.stato = "ANNULLATA";
		}
		((GmapActivity) map).run();
		assertTrue(AppDriver.waitFor(() -> AppDriver.front() instanceof DrawerActivity, 10000));
		assertNull(AppStateManager.getInstance(map).getBookingId());
	}

	/** Job 22: the booking detail stays open once a poll finds its booking ended, with no pickup. */
	@Test
	public void bookingDetailPollAfterBookingEnds() {
		ServerState.Booking b = seedBooking(tomorrowAt(10).getTimeInMillis());
		Activity detail = openOnlyBookingDetail();
		synchronized (CarSharingServer.start()) {
			b.stato = "ANNULLATA";
		}
		((NextActiveBookingActivity) detail).run();
		assertTrue(AppDriver.waitFor(() -> AppStateManager.getInstance(detail).getBookingId() == null, 10000));
		AppDriver.idle(100);
		assertTrue(AppDriver.front() == detail);
		assertFalse(AppDriver.visibleTexts(detail.getWindow().getDecorView()).contains("Pick up the vehicle"));
	}

	/** Job 22: once its car is assigned, the current booking shows the plate and offers the pickup. */
	@Test
	public void pickUpOnceCarAssigned() {
		seedBooking(System.currentTimeMillis() + 20 * 60000L);
		Activity detail = openOnlyBookingDetail();
		List<String> texts = AppDriver.visibleTexts(detail.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.containsAll(List.of("AB123CD", "Next booking", "Pick up the vehicle")));
		assertFalse(detail.findViewById(R.id.modify_image).isEnabled());
		detail.findViewById(R.id.pickUpButton).performClick();
		assertNotNull(waitStarted(PickupQrCodeActivity.class));
	}

	/** Job 21 from the booking detail: the form opens on the booking and the new solution changes it. */
	@Test
	public void modifyBooking() {
		ServerState.Booking b = seedBooking(tomorrowAt(10).getTimeInMillis());
		Activity detail = openOnlyBookingDetail();
		// the detail's modify label opens the form on the booking too
		((NextActiveBookingActivity) detail).onClick(detail.findViewById(R.id.txt_btn_modify_booking));
		Activity labelForm = AppDriver.front();
		assertTrue("in front: " + labelForm, labelForm instanceof CreateBookingActivity);
		AppDriver.idle(100);
		assertTrue(AppDriver.visibleTexts(labelForm.getWindow().getDecorView()).containsAll(List.of("Change booking",
				screen(tomorrowAt(10)), screen(tomorrowAt(12)), "Porta Nuova")));
		labelForm.finish();
		assertTrue(AppDriver.front() == detail);
		detail.findViewById(R.id.modify_image).performClick();
		Activity form = AppDriver.front();
		assertTrue("in front: " + form, form instanceof CreateBookingActivity);
		AppDriver.idle(100);
		List<String> texts = AppDriver.visibleTexts(form.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.containsAll(List.of("Change booking", screen(tomorrowAt(10)), "Porta Nuova")));
		((EditText) form.findViewById(R.id.ed_new_booking_date_delivery)).setText(screen(tomorrowAt(15)));
		form.findViewById(R.id.pickUpButton).performClick();
		assertTrue(dialogShows("Parking lot: Porta Nuova"));
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(AppDriver.waitFor(() -> AppDriver.front() == detail, 10000));
		assertEquals(tomorrowAt(15).getTimeInMillis(), ServerState.parse(onlyBooking().dataFine));
		assertEquals(5001, onlyBooking().codicePrenotazione);
	}

	/** The booking's date change screen: each date field takes the date its picker sets. */
	@Test
	public void modifyBookingScreenDatesFromPickers() {
		Activity drawer = AppDriver.loginToDrawer("mario.rossi@example.com", "Password1", false);
		Activity modify = AppDriver.open(new Intent(drawer, ModifyBookingActivity.class)
				.putExtra("dataInizio", screen(tomorrowAt(10))).putExtra("dataConsegna", screen(tomorrowAt(12))));
		pick(modify, R.id.ed_modify_booking_date_start, tomorrowAt(9));
		pick(modify, R.id.ed_modify_booking_date_delivery, tomorrowAt(14));
		assertEquals(screen(tomorrowAt(9)), ((EditText) modify.findViewById(R.id.ed_modify_booking_date_start)).getText().toString());
		assertEquals(screen(tomorrowAt(14)), ((EditText) modify.findViewById(R.id.ed_modify_booking_date_delivery)).getText().toString());
	}

	/** Job 21: a new booking's task keeps its path when a change's task is made before it runs. */
	@Test
	public void newBookingTaskKeepsItsPathBesideAChange() {
		ServerState.Booking b = seedBooking(tomorrowAt(10).getTimeInMillis());
		Activity drawer = AppDriver.loginToDrawer("mario.rossi@example.com", "Password1", false);
		Solution later = new Gson().fromJson("{\"dataInizio\":\"" + ServerState.format(tomorrowAt(14).getTimeInMillis())
				+ "\",\"dataFine\":\"" + ServerState.format(tomorrowAt(16).getTimeInMillis())
				+ "\",\"deposito\":{\"id\":1},\"tipologiaVeicolo\":{\"id\":1}}", Solution.class);
		boolean[] done = new boolean[1];
		ResponseReceiver receiver = new ResponseReceiver() {
			@Override
			public void handleResponse(Context context, Intent intent) {
				done[0] = true;
			}
		};
		CreateBookingTask create = new CreateBookingTask(receiver.createPendingIntent(drawer), drawer, later, null);
		new CreateBookingTask(receiver.createPendingIntent(drawer), drawer, later, b.codicePrenotazione);
		create.doExecute();
		assertTrue(AppDriver.waitFor(() -> done[0], 10000));
		assertEquals(2, CarSharingServer.state().bookings.size());
		assertEquals(tomorrowAt(12).getTimeInMillis(), ServerState.parse(b.dataFine));
	}
}
