/*
 * Drives the logged-in DrawerActivity through Robolectric against CarSharingServer, whose state
 * each test resets first. Tests log in through AppDriver, then do one of three things: click rows
 * of the navigation_drawer list, open DrawerActivity again with chosen intent extras, or click
 * options-menu items. Each test then checks which fragment sits in R.id.container, or which
 * activity AppDriver reports in front. arrangeRental writes a rental straight into the server
 * state before login, so the fetch at set-up finds it. The last test destroys a second drawer
 * while its failing fetch is pending and expects the first drawer still in front.
 */
package com.landadex.pista.carsharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.landadex.pista.carsharing.activity.AccountActivity;
import com.landadex.pista.carsharing.activity.ArchiveActivity;
import com.landadex.pista.carsharing.activity.BookingListActivityV2;
import com.landadex.pista.carsharing.activity.DettaglioNoleggioActivity;
import com.landadex.pista.carsharing.activity.DrawerActivity;
import com.landadex.pista.carsharing.activity.FaqActivity;
import com.landadex.pista.carsharing.activity.FiatWorldActivity;
import com.landadex.pista.carsharing.activity.InfoActivity;
import com.landadex.pista.carsharing.activity.QuickTourActivity;
import com.landadex.pista.carsharing.activity.RoadAssistanceActivity;
import com.landadex.pista.carsharing.activity.SchedaProfiloActivity;
import com.landadex.pista.carsharing.activity.TariffeActivity;
import com.landadex.pista.carsharing.activity.drawer.DrawerItem;
import com.landadex.pista.carsharing.fragments.ActiveBookingFragment;
import com.landadex.pista.carsharing.fragments.CarMapFragment;
import com.landadex.pista.carsharing.fragments.EmptyBookingFragment;
import com.landadex.pista.carsharing.server.CarSharingServer;
import com.landadex.pista.carsharing.server.ServerState;
import com.targatelematics.whitelabel.carsharing.R;

/**
 * The hub: DrawerActivity's drawer items, what it shows first (the rental fetched at set-up,
 * START_VIEW and REFRESH_MAP), the licence expiry it holds, and the map's options menu.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerHubTest {

	/**
	 * Login email for every test here; the server state must hold a user with it, since the expiry
	 * test reads that user's licenseExpiryDate.
	 */
	static final String MARIO = "mario.rossi@example.com";

	@Before
	public void startServer() {
		// start comes first so reset acts on a running server; together they keep rentals or
		// vehicle states written by an earlier test out of this one.
		CarSharingServer.start();
		CarSharingServer.reset();
	}

	/** Gives Mario a running rental (PICKUP) or a reservation (PRE_PICKUP) of vehicle 104 at the stand-in. */
	static ServerState.Rental arrangeRental(String state) {
		// Holds the lock on the object start returns while vehicle and rental are changed, so
		// server code synchronizing on it sees both together.
		synchronized (CarSharingServer.start()) {
			long now = System.currentTimeMillis();
			ServerState.Vehicle vehicle = CarSharingServer.state().vehicle("104");
			// A running rental marks the car IN_USE; any other state marks it RESERVED.
			vehicle.state = "PICKUP".equals(state) ? "IN_USE" : "RESERVED";
			ServerState.Rental rental = new ServerState.Rental();
			// Id 2001 is the value the set-up fetch must store in AppStateManager; user id 1 is
			// the logged-in user's id.
			rental.rentalId = 2001;
			rental.idUser = 1;
			rental.vehicleId = vehicle.id;
			rental.plate = vehicle.plate;
			rental.state = state;
			// Started 600000 ms (ten minutes) ago, and a reservation expires 900000 ms (fifteen
			// minutes) from now, both written in the server's date format.
			rental.startDate = ServerState.format(now - 600000);
			rental.prePickupExpirationDate = ServerState.format(now + 900000);
			// Pickup lot and start position are copied from the vehicle, so the rental begins
			// where the car is parked.
			rental.pickupIdParkingLot = vehicle.parkingLotId;
			rental.startLatitude = vehicle.latitude;
			rental.startLongitude = vehicle.longitude;
			CarSharingServer.state().rentals.add(rental);
			return rental;
		}
	}

	private static Object content(Activity drawer) {
		// The fragment now attached to R.id.container, or null when none is; the cast needs the
		// support FragmentActivity.
		return ((FragmentActivity) drawer).getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** Clicks the drawer item and returns what it put in front: a started screen or the content. */
	private static Object select(Activity drawer, int position) {
		ListView list = (ListView) drawer.findViewById(R.id.navigation_drawer);
		// The row view is built from the adapter rather than taken from the list's children, so
		// the click works for rows not laid out; the position doubles as the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		// idle(100) runs pending work and returns the activity in front; if that is still the
		// drawer, the item swapped the content fragment instead.
		Activity front = AppDriver.idle(100);
		if (front == drawer) {
			return content(drawer);
		}
		// The started screen is finished and front() is called so the drawer is back in front
		// before the next click.
		front.finish();
		AppDriver.front();
		return front;
	}

	@Test
	public void drawerItemsOpenTheirScreensAndLicenceExpiryComesFromServer() {
		Activity drawer = AppDriver.loginToDrawer(MARIO, "Password1", false);
		Date expiry = new Date(ServerState.parse(CarSharingServer.state().user(MARIO).licenseExpiryDate));
		// The drawer keeps the expiry in the static DrawerActivity.licenseExpiryDate; this polls
		// up to 10000 ms until it equals the server user's date parsed into a Date.
		assertTrue(AppDriver.waitFor(() -> expiry.equals(DrawerActivity.licenseExpiryDate), 10000));
		// With no rental, the first content is the map.
		assertTrue(content(drawer) instanceof CarMapFragment);

		ListView list = (ListView) drawer.findViewById(R.id.navigation_drawer);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(((DrawerItem) list.getAdapter().getItem(i)).getTitle());
		}
		// Nine titles in drawer order; opened holds the matching screen or fragment class at each
		// index.
		assertEquals(Arrays.asList("Map", "Bookings", "Rental history", "Invoices", "Profile", "Rates", "Info", "Models",
				"Vehicle card"), titles);
		Class<?>[] opened = { CarMapFragment.class, EmptyBookingFragment.class, ArchiveActivity.class,
				BookingListActivityV2.class, SchedaProfiloActivity.class, TariffeActivity.class, InfoActivity.class,
				FiatWorldActivity.class, DettaglioNoleggioActivity.class };
		// The loop runs from the last item to position 0, the map, leaving the drawer showing what
		// it started with; each title serves as the failure message.
		for (int position = opened.length - 1; position >= 0; position--) {
			assertEquals(titles.get(position), opened[position], select(drawer, position).getClass());
		}
	}

	@Test
	public void rentalFetchedAtSetUpShowsRentalUnlessSenderAsksForMap() {
		// Written before login so the drawer's set-up fetch finds a PICKUP rental.
		arrangeRental("PICKUP");
		Activity drawer = AppDriver.loginToDrawer(MARIO, "Password1", false);
		AppStateManager state = AppStateManager.getInstance(RuntimeEnvironment.getApplication());
		// The fetched rental puts ActiveBookingFragment in the container and stores state PICKUP
		// and id 2001 in AppStateManager.
		assertTrue(AppDriver.waitFor(() -> content(drawer) instanceof ActiveBookingFragment, 10000));
		assertEquals(AppStateManager.RentalState.PICKUP, state.getRentalState());
		assertEquals(2001L, state.getRentalId().longValue());

		// after a pickup (REFRESH_MAP) or a finished rental (START_VIEW 9) the map, else the state decides
		Intent[] senders = { new Intent().putExtra("REFRESH_MAP", 0), new Intent().putExtra("START_VIEW", 9),
				new Intent().putExtra("START_VIEW", 0) };
		// Expected content, index-matched to senders.
		Class<?>[] shown = { CarMapFragment.class, CarMapFragment.class, ActiveBookingFragment.class };
		for (int i = 0; i < senders.length; i++) {
			// Each intent opens a new DrawerActivity over the earlier ones, and the check is made
			// on that new instance.
			Activity next = AppDriver.open(senders[i].setClass(drawer, DrawerActivity.class));
			Class<?> expected = shown[i];
			assertTrue(senders[i].getExtras().toString(),
					AppDriver.waitFor(() -> content(next) != null && content(next).getClass() == expected, 10000));
		}
	}

	@Test
	public void mapMenuOpensAccountFaqAssistanceAndTour() {
		Activity drawer = AppDriver.loginToDrawer(MARIO, "Password1", false);
		int[] items = { R.id.action_account, R.id.action_faq, R.id.action_sos, R.id.action_tour };
		Class<?>[] opened = { AccountActivity.class, FaqActivity.class, RoadAssistanceActivity.class,
				QuickTourActivity.class };
		for (int i = 0; i < items.length; i++) {
			// clickMenuItem calls the activity's options-item handling without showing a menu.
			shadowOf(drawer).clickMenuItem(items[i]);
			Activity front = AppDriver.front();
			assertEquals(opened[i], front.getClass());
			// Every screen but the tour is finished and the drawer must return; the tour stays
			// open for the close check below.
			if (i < items.length - 1) {
				front.finish();
				assertTrue(AppDriver.front() == drawer);
			}
		}
		// the tour from the menu closes without asking about the next login
		AppDriver.withText(AppDriver.front().getWindow().getDecorView(), drawer.getString(R.string.button_close))
				.performClick();
		assertTrue(AppDriver.front() == drawer);
	}

	@Test
	public void rentalFetchFailingAfterTheDrawerHasGoneIsDropped() {
		Activity drawer = AppDriver.loginToDrawer(MARIO, "Password1", false);
		// a rental the server does not know, so the fetch at set-up fails
		AppStateManager.getInstance(drawer).setRentalId(999L);
		synchronized (CarSharingServer.start()) {
			// The second drawer runs from setup to destroy while this lock is held, so its fetch
			// is answered only after it is gone.
			Robolectric.buildActivity(DrawerActivity.class, new Intent(drawer, DrawerActivity.class)).setup().pause().stop()
					.destroy();
		}
		// A condition that is never true just lets 2000 ms of background and looper work run; the
		// result is ignored.
		AppDriver.waitFor(() -> false, 2000);
		// The dropped failure must open nothing: the first drawer is still in front.
		assertTrue(AppDriver.front() == drawer);
	}
}
