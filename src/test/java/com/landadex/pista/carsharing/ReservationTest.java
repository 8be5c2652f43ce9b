package com.landadex.pista.carsharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.landadex.pista.carsharing.activity.CarPopActivity;
import com.landadex.pista.carsharing.activity.DrawerActivity;
import com.landadex.pista.carsharing.activity.ListaVeicoliActivity;
import com.landadex.pista.carsharing.fragments.CarMapFragment;
import com.landadex.pista.carsharing.http.ApiClient;
import com.landadex.pista.carsharing.http.HttpMethod;
import com.landadex.pista.carsharing.model.Veicolo;
import com.landadex.pista.carsharing.server.CarSharingServer;
import com.landadex.pista.carsharing.server.ServerState;
import com.targatelematics.whitelabel.carsharing.R;

/**
 * Reserving a car from the map popup and cancelling the reservation, against the server
 * stand-in. The static helpers are shared with PickupTest.
 */
@RunWith(RobolectricTestRunner.class)
public class ReservationTest {

	/** Vehicle 101, AB123CD, where the seed parks it. */
	static final double CAR_LAT = 45.0626, CAR_LNG = 7.6782;

	@Before
	public void setUp() {
		CarSharingServer.start();
		CarSharingServer.reset();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.CAMERA);
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
				Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
	}

	static ServerState server() {
		return CarSharingServer.state();
	}

	/** Changes the server's state under its lock, as between two requests. */
	static void arrange(Runnable change) {
		synchronized (CarSharingServer.start()) {
			change.run();
		}
	}

	/** The device's GPS reports this position now. */
	static void position(double lat, double lng) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).simulateLocation(location);
		AppDriver.idle(10);
	}

	/** Logs mario in, standing beside vehicle 101, and waits for the fleet on the map. */
	static DrawerActivity loginBesideCar() {
		position(CAR_LAT + 0.0001, CAR_LNG + 0.0001);
		DrawerActivity drawer = (DrawerActivity) AppDriver.loginToDrawer("mario.rossi@example.com", "Password1", false);
		position(CAR_LAT + 0.0001, CAR_LNG + 0.0001);
		assertTrue(AppDriver.waitFor(() -> markerAt(drawer, CAR_LAT, CAR_LNG) != null, 10000));
		return drawer;
	}

	static CarMapFragment map(Activity drawer) {
		for (Fragment fragment : ((FragmentActivity) drawer).getSupportFragmentManager().getFragments()) {
			if (fragment instanceof CarMapFragment) {
				return (CarMapFragment) fragment;
			}
		}
		return null;
	}

	static GoogleMap googleMap(Activity drawer) {
		try {
			Field field = CarMapFragment.class.getDeclaredField("googleMap");
			field.setAccessible(true);
			return map(drawer) == null ? null : (GoogleMap) field.get(map(drawer));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static Marker markerAt(Activity drawer, double lat, double lng) {
		GoogleMap googleMap = googleMap(drawer);
		for (Marker marker : googleMap == null ? List.<Marker>of() : googleMap.getMarkers()) {
			if (Math.abs(marker.getPosition().latitude - lat) < 1e-6 && Math.abs(marker.getPosition().longitude - lng) < 1e-6) {
				return marker;
			}
		}
		return null;
	}

	/** Taps the car's marker (first its cluster, which zooms in) until its popup shows. */
	static void openPopup(Activity drawer, double lat, double lng) {
		for (int i = 0; i < 5 && !drawer.findViewById(R.id.map_car_prenotazione).isShown(); i++) {
			googleMap(drawer).performMarkerClick(markerAt(drawer, lat, lng));
			AppDriver.idle(100);
		}
		assertTrue(drawer.findViewById(R.id.map_car_prenotazione).isShown());
	}

	/** Reserves vehicle 101 from its popup and waits for the reserved popup. */
	static void reserve(Activity drawer) {
		openPopup(drawer, CAR_LAT, CAR_LNG);
		drawer.findViewById(R.id.btnAnnulla).performClick();
		assertTrue(AppDriver.waitFor(() -> drawer.findViewById(R.id.btnAnnullaBianco).isShown(), 10000));
	}

	static boolean dialogShows(String text) {
		return AppDriver.waitFor(() -> AppDriver.dialogTexts().contains(text), 10000);
	}

	static void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		AppDriver.idle(100);
	}

	/** Job 12: the car is reserved, alone on the map, with route and cancel and the countdown. */
	@Test
	public void reserveNow() {
		arrange(() -> server().companySettings.addProperty("prePickupDuration", 20));
		Activity drawer = loginBesideCar();
		reserve(drawer);
		ServerState.Rental rental = server().activeRental(1);
		assertEquals("PRE_PICKUP", rental.state);
		assertEquals("RESERVED", server().vehicle("101").state);
		for (ServerState.Vehicle v : server().vehicles) {
			assertEquals(v.plate, "101".equals(v.id), markerAt(drawer, v.latitude, v.longitude) != null);
		}
		assertTrue(drawer.findViewById(R.id.percorso_auto_prenotazione).isShown());
		assertFalse(drawer.findViewById(R.id.btnAnnulla).isShown());
		assertFalse(drawer.findViewById(R.id.direct_pickup_map_button).isShown());
		// 20 minutes from the company settings, less the seconds since the server took the booking
		TextView remaining = (TextView) drawer.findViewById(R.id.tempo_rimanente_valore);
		assertTrue(AppDriver.waitFor(() -> "19m".equals(remaining.getText().toString()), 10000));
	}

	/** Job 12's gate: an expired driving licence shows its message and reserves nothing. */
	@Test
	public void expiredLicenceReservesNothing() {
		arrange(() -> server().user("mario.rossi@example.com").licenseExpiryDate =
				ServerState.format(System.currentTimeMillis() - 86400000L));
		Activity drawer = loginBesideCar();
		openPopup(drawer, CAR_LAT, CAR_LNG);
		drawer.findViewById(R.id.btnAnnulla).performClick();
		assertTrue(dialogShows(drawer.getString(R.string.license_expired_message)));
		drawer.findViewById(R.id.btnOkPrenotazione).performClick();
		assertNull(server().activeRental(1));
		assertTrue(AppDriver.front() == drawer);
	}

	/** Job 12's errors: the server's refusal shows the text the screen maps to its code. */
	@Test
	public void refusedReservationShowsItsError() {
		Activity drawer = loginBesideCar();
		arrange(() -> server().user("mario.rossi@example.com").paymentData = false);
		openPopup(drawer, CAR_LAT, CAR_LNG);
		drawer.findViewById(R.id.btnAnnulla).performClick();
		assertTrue(dialogShows(drawer.getString(R.string.pickup_error_payment)));
		press(AlertDialog.BUTTON_POSITIVE);
		assertNull(server().activeRental(1));
		assertFalse(drawer.findViewById(R.id.car_pop_fragment).isShown());
	}

	/** Job 12 from the vehicle list: confirming a car books it once the position is fixed. */
	@Test
	public void vehicleListBooksTheCarAfterThePositionFix() throws Exception {
		Activity drawer = loginBesideCar();
		JSONArray data = ApiClient.getInstance(drawer).sendAuthorizedRequest(HttpMethod.GET, "vehicles/availables", null, null)
				.getJSONArray("data");
		ArrayList<Veicolo> vehicles = new ArrayList<Veicolo>();
		for (int i = 0; i < data.length(); i++) {
			vehicles.add(new Veicolo(data.getJSONObject(i)));
		}
		Activity list = AppDriver.open(new Intent(drawer, ListaVeicoliActivity.class).putExtra("veicoli", vehicles));
		AppDriver.idle(100);
		View row = (View) AppDriver.withText(list.getWindow().getDecorView(), "AB123CD").getParent().getParent();
		row.findViewById(R.id.bookButton).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		position(CAR_LAT + 0.0001, CAR_LNG + 0.0001);
		assertTrue(AppDriver.waitFor(() -> AppDriver.front() instanceof DrawerActivity && AppDriver.front() != drawer, 10000));
		assertEquals("PRE_PICKUP", server().activeRental(1).state);
		assertEquals("RESERVED", server().vehicle("101").state);
		assertTrue(list.isFinishing());
	}

	/** Job 13 from the map: the reservation is cancelled and the whole fleet comes back. */
	@Test
	public void cancelReservationFromMap() {
		Activity drawer = loginBesideCar();
		reserve(drawer);
		ServerState.Rental rental = server().activeRental(1);
		drawer.findViewById(R.id.btnAnnullaBianco).performClick();
		assertTrue(dialogShows(drawer.getString(R.string.alert_confirm_txt_cancel_booking)));
		press(AlertDialog.BUTTON_POSITIVE);
		// the server's answer brings back the pickup button, then the whole fleet (104 hid while reserved)
		View pickup = drawer.findViewById(R.id.direct_pickup_map_button);
		ServerState.Vehicle other = server().vehicle("104");
		assertTrue(AppDriver.waitFor(() -> pickup.isShown() && markerAt(drawer, other.latitude, other.longitude) != null, 10000));
		assertEquals("CANCELLED", rental.state);
		assertEquals("AVAILABLE", server().vehicle("101").state);
		assertTrue(drawer.findViewById(R.id.direct_pickup_map_button).isShown());
		assertFalse(AppStateManager.getInstance(drawer).isPrePickup());
	}

	/** The car sheet without a vehicle, or with no extras at all, opens empty and closes. */
	@Test
	public void carSheetWithoutVehicleOpensEmpty() {
		Activity drawer = AppDriver.loginToDrawer("mario.rossi@example.com", "Password1", false);
		for (Intent intent : List.of(new Intent(drawer, CarPopActivity.class).putExtra("SCHEDA", 0),
				new Intent(drawer, CarPopActivity.class))) {
			Activity sheet = AppDriver.open(intent);
			assertEquals(0, ((ViewGroup) sheet.findViewById(R.id.fragment_container_car_pop)).getChildCount());
			sheet.findViewById(R.id.dragger_close_car_pop).performClick();
			assertTrue(AppDriver.idle(100) == drawer);
		}
	}
}
