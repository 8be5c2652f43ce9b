package com.landadex.pista.carsharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.landadex.pista.carsharing.activity.DrawerActivity;
import com.landadex.pista.carsharing.activity.GmapActivity;
import com.landadex.pista.carsharing.activity.pickup.PickupTargaActivity;
import com.landadex.pista.carsharing.fragments.CarMapFragment;
import com.landadex.pista.carsharing.location.LocationCallback;
import com.landadex.pista.carsharing.location.LocationTracker;
import com.landadex.pista.carsharing.server.CarSharingServer;
import com.landadex.pista.carsharing.server.ServerState;
import com.targatelematics.whitelabel.carsharing.R;

/**
 * The map (jobs 9, 10, 11 and 35): the fleet, areas and charging stations, the vehicle popup,
 * search and layers, the walking route to a booked car, and the user's position with its
 * permissions, against the server stand-in and the maps and location stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapTest.PlaceGeocoder.class)
public class MapTest {

	private static final String EMAIL = "mario.rossi@example.com";
	private static final String PASSWORD = "Password1";
	private static final String[] LOCATION = { Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION };
	private static final LatLng V101 = new LatLng(45.0626, 7.6782);
	private static final LatLng V102 = new LatLng(45.0714, 7.6860);
	private static final LatLng V103 = new LatLng(45.0709, 7.6851);
	private static final LatLng V104 = new LatLng(45.0321, 7.6657);

	/**
	 * The platform's geocoder as a device answers it, from a few known places: by name (the
	 * street contains the text) and by position (within about 200 m).
	 */
	@Implements(Geocoder.class)
	public static class PlaceGeocoder {
		static final List<Address> places = new ArrayList<Address>();

		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			List<Address> found = new ArrayList<Address>();
			for (Address a : places) {
				if (Math.abs(a.getLatitude() - latitude) < 0.002 && Math.abs(a.getLongitude() - longitude) < 0.002
						&& found.size() < maxResults) {
					found.add(a);
				}
			}
			return found;
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int maxResults) {
			List<Address> found = new ArrayList<Address>();
			for (Address a : places) {
				if (a.getThoroughfare().toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT))
						&& found.size() < maxResults) {
					found.add(a);
				}
			}
			return found;
		}
	}

	private Application app;
	private LocationManager locationManager;

	@Before
	public void setUp() {
		CarSharingServer.start();
		CarSharingServer.reset();
		app = RuntimeEnvironment.getApplication();
		locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		PlaceGeocoder.places.clear();
		PlaceGeocoder.places.add(place("Via Nizza", "280", 45.0322, 7.6656));
		PlaceGeocoder.places.add(place("Via Po", "5", 45.0700, 7.6900));
	}

	private static Address place(String street, String number, double lat, double lng) {
		Address a = new Address(Locale.ITALY);
		a.setThoroughfare(street);
		a.setSubThoroughfare(number);
		a.setLatitude(lat);
		a.setLongitude(lng);
		return a;
	}

	private void locationOn(boolean on) {
		shadowOf(locationManager).setLocationEnabled(on);
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
				on ? Settings.Secure.LOCATION_MODE_HIGH_ACCURACY : Settings.Secure.LOCATION_MODE_OFF);
	}

	/** Logs in with location on and, if granted, both location permissions; returns the drawer. */
	private Activity openMap(boolean granted) {
		if (granted) {
			shadowOf(app).grantPermissions(LOCATION);
		}
		locationOn(true);
		return AppDriver.loginToDrawer(EMAIL, PASSWORD, false);
	}

	/** A GPS fix, as the device reports it. */
	private Location fix(double lat, double lng, float accuracy, long ageMillis) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis() - ageMillis);
		location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos() - ageMillis * 1000000L);
		return location;
	}

	private static CarMapFragment carMap(Activity activity) {
		for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
			if (fragment instanceof CarMapFragment) {
				return (CarMapFragment) fragment;
			}
		}
		throw new AssertionError("no map in " + activity);
	}

	/** The map the screen's map fragment hands out. */
	private static GoogleMap map(Activity activity) {
		SupportMapFragment mapFragment = (SupportMapFragment) carMap(activity).getChildFragmentManager()
				.findFragmentByTag("MAPS_CORPORATE");
		final GoogleMap[] map = new GoogleMap[1];
		mapFragment.getMapAsync(m -> map[0] = m);
		assertTrue(AppDriver.waitFor(() -> map[0] != null, 5000));
		return map[0];
	}

	private static Marker markerAt(GoogleMap map, LatLng at) {
		for (Marker marker : map.getMarkers()) {
			if (Math.abs(marker.getPosition().latitude - at.latitude) < 1e-6
					&& Math.abs(marker.getPosition().longitude - at.longitude) < 1e-6) {
				return marker;
			}
		}
		return null;
	}

	private boolean iconIs(Marker marker, int drawable) {
		return marker.getIcon() != null
				&& marker.getIcon().getBitmap(app).sameAs(BitmapFactory.decodeResource(app.getResources(), drawable));
	}

	/** Vehicle and cluster markers: those with a bitmap but no title (stations have their id). */
	private int vehicleMarkers(GoogleMap map) {
		int count = 0;
		for (Marker marker : map.getMarkers()) {
			if (marker.getTitle() == null && !iconIs(marker, R.drawable.posizione_utente)) {
				count++;
			}
		}
		return count;
	}

	private static void zoom(GoogleMap map, LatLng at, float zoom) {
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(at, zoom));
		AppDriver.idle(100);
	}

	private static List<String> popup(Activity activity) {
		return AppDriver.visibleTexts(activity.findViewById(R.id.car_pop_fragment));
	}

	/**
	 * The platform's permission dialog: it covers the activity (paused meanwhile), and the user's
	 * answer comes back to the activity, as the dialog's result, before it resumes.
	 */
	private void answerPermissionDialog(Activity activity, int requestCode, boolean grant) {
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
		if (grant) {
			shadowOf(app).grantPermissions(LOCATION);
		}
		int result = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
		Intent answer = new Intent();
		answer.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", LOCATION);
		answer.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { result, result });
		ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
				ClassParameter.from(int.class, requestCode), ClassParameter.from(Intent.class, answer));
		ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performResume",
				ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "resume"));
		AppDriver.idle(100);
	}

	/** Job 9: areas, clustered vehicles with their icons, the user's position; refresh fetches again. */
	@Test
	public void browseFleetDrawsAreasVehiclesAndPosition() {
		Activity drawer = openMap(true);
		shadowOf(locationManager).simulateLocation(fix(45.0630, 7.6790, 10, 0));
		GoogleMap map = map(drawer);
		assertTrue(AppDriver.waitFor(() -> map.getPolygons().size() == 3 && markerAt(map, V104) != null, 10000));

		// Areas from the parking lots' GeoJSON, [lng, lat] read as lat/lng.
		assertEquals(new LatLng(45.0613, 7.6767), map.getPolygons().get(0).getPoints().get(0));
		// The user's marker; near Porta Nuova three cars share one cluster marker, the fourth is alone.
		assertTrue(iconIs(markerAt(map, new LatLng(45.0630, 7.6790)), R.drawable.posizione_utente));
		assertTrue(iconIs(markerAt(map, V104), R.drawable.disponibile));
		assertNotNull(markerAt(map, V101));
		assertNull(markerAt(map, V102));
		assertNull(markerAt(map, V103));
		assertEquals(2, vehicleMarkers(map));

		// Refresh: a car taken meanwhile leaves the map.
		CarSharingServer.state().vehicle("104").state = "IN_USE";
		drawer.findViewById(R.id.map_button_refresh).performClick();
		assertTrue(AppDriver.waitFor(() -> markerAt(map, V104) == null && drawer.findViewById(R.id.map_button_refresh).isEnabled(), 10000));
		assertEquals(1, vehicleMarkers(map));
	}

	/**
	 * Clustering through the quad tree follows the zoom, a cluster's icon showing its count in
	 * white; the zoom never goes below mapMinZoom.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void clustersFollowZoomWhichStaysAtMinZoomOrAbove() {
		Activity drawer = openMap(true);
		shadowOf(locationManager).simulateLocation(fix(45.0630, 7.6790, 10, 0));
		GoogleMap map = map(drawer);
		assertTrue(AppDriver.waitFor(() -> markerAt(map, V104) != null, 10000));

		zoom(map, V102, 17);
		assertEquals(4, vehicleMarkers(map));
		assertTrue(iconIs(markerAt(map, V102), R.drawable.disponibile));
		assertTrue(iconIs(markerAt(map, V103), R.drawable.v_low_charge));

		zoom(map, V102, 9);
		assertEquals(1, vehicleMarkers(map));
		// the cluster of all four draws its count, in white, on its icon
		Bitmap cluster = map.getMarkers().stream().filter(m -> m.getTitle() == null && !iconIs(m, R.drawable.posizione_utente))
				.findFirst().get().getIcon().getBitmap(app);
		int[] pixels = new int[cluster.getWidth() * cluster.getHeight()];
		cluster.getPixels(pixels, 0, cluster.getWidth(), 0, 0, cluster.getWidth(), cluster.getHeight());
		assertTrue(Arrays.stream(pixels).anyMatch(p -> Color.red(p) > 200 && Color.alpha(p) == 255));

		zoom(map, V102, 5);
		assertEquals(drawer.getResources().getInteger(R.integer.mapMinZoom), map.getCameraPosition().zoom, 0.0);
		assertEquals(V102, map.getCameraPosition().target);
		assertEquals(1, vehicleMarkers(map));
	}

	/** Parking-lot shapes: Polygon and MultiPolygon become polygons; a shape without coordinates is skipped. */
	@Test
	public void parkingLotShapesBecomePolygons() {
		List<ServerState.ParkingLot> lots = CarSharingServer.state().parkingLots;
		lots.get(1).shape = "{\"type\":\"MultiPolygon\",\"coordinates\":[[[[7.6839,45.07],[7.6875,45.07],"
				+ "[7.6875,45.0724],[7.6839,45.07]]]]}";
		lots.get(2).shape = "{\"type\":\"Polygon\"}";
		Activity drawer = openMap(true);
		GoogleMap map = map(drawer);
		assertTrue(AppDriver.waitFor(() -> map.getPolygons().size() == 2, 10000));
		AppDriver.waitFor(() -> false, 500);
		assertEquals(2, map.getPolygons().size());
		assertEquals(5, map.getPolygons().get(0).getPoints().size());
		assertEquals(Arrays.asList(new LatLng(45.07, 7.6839), new LatLng(45.07, 7.6875), new LatLng(45.0724, 7.6875),
				new LatLng(45.07, 7.6839)), map.getPolygons().get(1).getPoints());
	}

	/** Job 9: tapping a vehicle shows model, geocoded address, fuel or charge, range, seats and plate. */
	@Test
	public void tappingVehicleShowsItsDetails() {
		Activity drawer = openMap(true);
		shadowOf(locationManager).simulateLocation(fix(45.0630, 7.6790, 10, 0));
		GoogleMap map = map(drawer);
		assertTrue(AppDriver.waitFor(() -> markerAt(map, V104) != null && markerAt(map, V101) != null, 10000));

		// The cluster opens by zooming in; then the low-charge electric car, which the geocoder
		// does not know, shows its parking lot's address.
		float before = map.getCameraPosition().zoom;
		assertTrue(map.performMarkerClick(markerAt(map, V101)));
		AppDriver.idle(100);
		assertEquals(before + 6, map.getCameraPosition().zoom, 0.01);
		assertTrue(map.performMarkerClick(markerAt(map, V103)));
		assertEquals(Arrays.asList("Fiat 500e", "Piazza Castello 1, Torino", "Charge", "15%", "Range", "38 Km", "FL789MN", "4"),
				popup(drawer).subList(0, 8));

		assertTrue(map.performMarkerClick(markerAt(map, V104)));
		assertEquals(Arrays.asList("Fiat Tipo", "Via Nizza 280", "Fuel", "55%", "Range", "400 Km", "GP012RS", "5"),
				popup(drawer).subList(0, 8));
		assertFalse(drawer.findViewById(R.id.search_layout_map).isShown());

		drawer.findViewById(R.id.dragger_close_car_pop).performClick();
		assertTrue(popup(drawer).isEmpty());
		assertTrue(drawer.findViewById(R.id.search_layout_map).isShown());
	}

	/** Job 9: with a rental, the map opened from it shows only the rented car, and the stations. */
	@Test
	public void mapFromRentalShowsOnlyTheRentedCar() {
		ServerState state = CarSharingServer.state();
		ServerState.Rental rental = new ServerState.Rental();
		rental.rentalId = 5001;
		rental.idUser = 1;
		rental.vehicleId = "102";
		rental.plate = "EF456GH";
		rental.state = "PICKUP";
		rental.startDate = ServerState.format(System.currentTimeMillis() - 600000);
		rental.pickupIdParkingLot = 2;
		state.rentals.add(rental);
		state.vehicle("102").state = "IN_USE";
		Activity drawer = openMap(true);
		assertTrue(AppDriver.waitFor(() -> AppDriver.visibleTexts(drawer.getWindow().getDecorView()).contains("90%"), 10000));

		drawer.findViewById(R.id.btn_vedi_mappa).performClick();
		assertTrue(AppDriver.waitFor(() -> AppDriver.front() instanceof GmapActivity, 5000));
		Activity gmap = AppDriver.front();
		GoogleMap map = map(gmap);
		assertTrue(AppDriver.waitFor(() -> markerAt(map, V102) != null && markerAt(map, new LatLng(45.073, 7.69)) != null, 10000));
		assertEquals(1, vehicleMarkers(map));
		assertTrue(iconIs(markerAt(map, V102), R.drawable.noleggio_attivo));
		// Charging stations around the car: red with no free plug, green otherwise.
		assertTrue(iconIs(markerAt(map, new LatLng(45.073, 7.69)), R.drawable.colonnina_red));
		assertTrue(iconIs(markerAt(map, new LatLng(45.066, 7.68)), R.drawable.colonnina_green));
		// The rental's popup, to return the car.
		assertTrue(AppDriver.visibleTexts(gmap.findViewById(R.id.car_pop_fragment)).contains(gmap.getString(R.string.qr_code_dropoff_title)));
	}

	/** Job 10: the search moves the camera to the geocoder's first match or says "no result"; the layer toggles are kept. */
	@Test
	public void searchAndLayerSettings() {
		Activity drawer = openMap(true);
		shadowOf(locationManager).simulateLocation(fix(45.0630, 7.6790, 10, 0));
		GoogleMap map = map(drawer);
		// the stations come after the first fix, apart from the fleet and the areas
		assertTrue(AppDriver.waitFor(() -> map.getPolygons().size() == 3 && markerAt(map, V104) != null
				&& !((List<?>) ReflectionHelpers.getField(carMap(drawer), "chargingStations")).isEmpty(), 10000));

		EditText search = (EditText) drawer.findViewById(R.id.search_text);
		search.setText("via po");
		drawer.findViewById(R.id.search_edit).performClick();
		AppDriver.idle(100);
		assertEquals(new LatLng(45.07, 7.69), map.getCameraPosition().target);
		assertEquals(17, map.getCameraPosition().zoom, 0.0);
		search.setText("Via Nowhere");
		drawer.findViewById(R.id.search_edit).performClick();
		assertEquals("No results for Via Nowhere", ShadowToast.getTextOfLatestToast());

		// Vehicles off, stations on, areas off.
		drawer.findViewById(R.id.map_button_settings).performClick();
		AppDriver.idle(100);
		DialogFragment settings = (DialogFragment) drawer.getFragmentManager().findFragmentByTag("DIALOG_SETTINGS");
		assertEquals(Arrays.asList("4 vehicles available", "3 charging stations", "3 parking lots", "Cancel", "OK"),
				AppDriver.visibleTexts(settings.getView()));
		settings.getView().findViewById(R.id.setting_elemento1).performClick();
		settings.getView().findViewById(R.id.setting_elemento3).performClick();
		settings.getView().findViewById(R.id.setting_elemento5).performClick();
		settings.getView().findViewById(R.id.btnOk).performClick();
		AppDriver.idle(100);
		assertEquals(0, vehicleMarkers(map));
		assertEquals(0, map.getPolygons().size());
		assertTrue(iconIs(markerAt(map, new LatLng(45.073, 7.69)), R.drawable.colonnina_red));
		assertTrue(iconIs(markerAt(map, new LatLng(45.04, 7.67)), R.drawable.colonnina_green));
		assertNull(markerAt(map, new LatLng(45.14, 7.76)));
		AppStateManager prefs = AppStateManager.getInstance(app);
		assertFalse(prefs.isShowCarOne());
		assertTrue(prefs.isShowColonnine());
		assertFalse(prefs.isShowDepositi());

		// A station's balloon: operator, address and plugs.
		Marker station = markerAt(map, new LatLng(45.066, 7.68));
		map.performMarkerClick(station);
		assertEquals(Arrays.asList("Energia Torino", "Via Sacchi 10, Torino\n\nFree plugs: 2"
				+ "                                     Total plugs: 4"), texts(map.getInfoWindow()));

		// Vehicles back on.
		drawer.findViewById(R.id.map_button_settings).performClick();
		AppDriver.idle(100);
		settings = (DialogFragment) drawer.getFragmentManager().findFragmentByTag("DIALOG_SETTINGS");
		settings.getView().findViewById(R.id.setting_elemento1).performClick();
		settings.getView().findViewById(R.id.btnOk).performClick();
		AppDriver.idle(100);
		assertEquals(4, vehicleMarkers(map));
		assertTrue(prefs.isShowCarOne());
	}

	/** Job 11: the walking route from the user to the booked car: polyline, fitted camera, duration and distance. */
	@Test
	public void walkingRouteToBookedCar() {
		Activity drawer = openMap(true);
		shadowOf(locationManager).simulateLocation(fix(45.0330, 7.6660, 10, 0));
		GoogleMap map = map(drawer);
		assertTrue(AppDriver.waitFor(() -> markerAt(map, V104) != null, 10000));
		map.performMarkerClick(markerAt(map, V104));
		drawer.findViewById(R.id.btnAnnulla).performClick();
		TextView routeLink = (TextView) drawer.findViewById(R.id.percorso_auto_prenotazione);
		assertTrue(AppDriver.waitFor(() -> routeLink.isShown(), 10000));
		assertEquals("Walking route to the car", routeLink.getText().toString());
		// Booked, only that car shows.
		assertEquals(1, vehicleMarkers(map));
		assertTrue(iconIs(markerAt(map, V104), R.drawable.prenotata));

		routeLink.performClick();
		assertTrue(AppDriver.waitFor(() -> map.getPolylines().size() == 1, 10000));
		List<LatLng> route = map.getPolylines().get(0).getPoints();
		assertEquals(45.0330, route.get(0).latitude, 1e-5);
		assertEquals(7.6660, route.get(0).longitude, 1e-5);
		assertEquals(V104.latitude, route.get(route.size() - 1).latitude, 1e-5);
		assertEquals(V104.longitude, route.get(route.size() - 1).longitude, 1e-5);
		LatLng target = map.getCameraPosition().target;
		assertTrue(target.latitude > 45.0321 && target.latitude < 45.0330);
		assertTrue(map.getCameraPosition().zoom > 16);
		// 103 m on foot at 1.4 m/s: 73 s.
		Marker label = map.getInfoWindowMarker();
		assertNotNull(label);
		assertEquals("103 m / 00:01:13", label.getSnippet());
		assertEquals(V104.latitude, label.getPosition().latitude, 1e-5);
	}

	/** Job 11: without the location permission the route cannot be drawn, and says so. */
	@Test
	public void routeWithoutLocationPermissionShowsError() {
		Activity drawer = openMap(false);
		GoogleMap map = map(drawer);
		assertTrue(AppDriver.waitFor(() -> vehicleMarkers(map) == 1, 10000));
		// No position, so the camera shows the world: the user looks for the car's street.
		((EditText) drawer.findViewById(R.id.search_text)).setText("via nizza");
		drawer.findViewById(R.id.search_edit).performClick();
		AppDriver.idle(100);
		map.performMarkerClick(markerAt(map, V104));
		drawer.findViewById(R.id.btnAnnulla).performClick();
		TextView routeLink = (TextView) drawer.findViewById(R.id.percorso_auto_prenotazione);
		assertTrue(AppDriver.waitFor(() -> routeLink.isShown(), 10000));
		routeLink.performClick();
		assertTrue(AppDriver.dialogTexts().contains(drawer.getString(R.string.mostra_percorso_general_error)));
		assertEquals(0, map.getPolylines().size());
	}

	/**
	 * Job 35: the map asks for location permissions; a refusal that may be explained gets the
	 * rationale, whose OK asks again; once granted, positions move the user's marker.
	 */
	@Test
	public void locationPermissionsThenPositionOnMap() {
		Activity drawer = openMap(false);
		GoogleMap map = map(drawer);
		ShadowActivity.PermissionsRequest asked = shadowOf(drawer).getLastRequestedPermission();
		assertNotNull(asked);
		assertTrue(Arrays.asList(asked.requestedPermissions).containsAll(Arrays.asList(LOCATION)));
		answerPermissionDialog(drawer, asked.requestCode, false);

		// Picking up needs the position: the map asks again, and explains the refusal.
		assertTrue(AppDriver.waitFor(() -> drawer.findViewById(R.id.direct_pickup_map_button).isShown(), 5000));
		assertTrue(AppDriver.waitFor(() -> DrawerActivity.licenseExpiryDate.getTime() > 0, 5000));
		drawer.findViewById(R.id.direct_pickup_map_button).performClick();
		assertEquals(5, shadowOf(drawer).getLastRequestedPermission().requestCode);
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
		answerPermissionDialog(drawer, 5, false);
		ShadowActivity.PermissionsRequest refused = shadowOf(drawer).getLastRequestedPermission();
		shownDialogWith("Sono necessari i permessi per utilizzare l'app").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(refused != shadowOf(drawer).getLastRequestedPermission());
		assertEquals(5, shadowOf(drawer).getLastRequestedPermission().requestCode);

		answerPermissionDialog(drawer, 5, true);
		shadowOf(locationManager).simulateLocation(fix(45.0630, 7.6790, 10, 0));
		AppDriver.idle(1500);
		assertTrue(iconIs(markerAt(map, new LatLng(45.0630, 7.6790)), R.drawable.posizione_utente));
		shadowOf(locationManager).simulateLocation(fix(45.0640, 7.6800, 10, 0));
		AppDriver.idle(100);
		assertNull(markerAt(map, new LatLng(45.0630, 7.6790)));
		assertTrue(iconIs(markerAt(map, new LatLng(45.0640, 7.6800)), R.drawable.posizione_utente));
	}

	/** Job 35: with location turned off the map offers the location settings. */
	@Test
	public void locationOffLeadsToLocationSettings() {
		shadowOf(app).grantPermissions(LOCATION);
		locationOn(false);
		Activity drawer = AppDriver.loginToDrawer(EMAIL, PASSWORD, false);
		AlertDialog gps = shownDialogWith(drawer.getString(R.string.gps_message));
		shadowOf(app).clearNextStartedActivities();
		gps.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(app).getNextStartedActivity();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
	}

	/**
	 * Job 35: the one-shot fix takes a recent, accurate last position at once; else it waits for an
	 * accurate update, ignoring worse ones, and then stops listening.
	 */
	@Test
	public void oneShotFixTakesRecentAccuratePositionElseWaitsForAccurateOne() {
		shadowOf(app).grantPermissions(LOCATION);
		locationOn(true);
		Activity activity = Robolectric.setupActivity(Activity.class);
		final List<Location> got = new ArrayList<Location>();
		LocationCallback callback = new LocationCallback() {
			@Override
			public void onLocation(Location location) {
				got.add(location);
			}

			@Override
			public void onError(String error) {
				throw new AssertionError(error);
			}
		};

		Location recent = fix(45.0630, 7.6790, 20, 30000);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, recent);
		new LocationTracker(activity, 500.0F).requestLocation(callback);
		AppDriver.idle(100);
		assertEquals(1, got.size());
		assertEquals(recent.getTime(), got.get(0).getTime());

		got.clear();
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(45.0630, 7.6790, 20, 90000));
		new LocationTracker(activity, 500.0F).requestLocation(callback);
		AppDriver.idle(100);
		assertTrue(got.isEmpty());
		shadowOf(locationManager).simulateLocation(fix(45.0631, 7.6791, 800, 0));
		AppDriver.idle(2000);
		assertTrue(got.isEmpty());
		shadowOf(locationManager).simulateLocation(fix(45.0632, 7.6792, 30, 0));
		AppDriver.idle(2000);
		assertEquals(1, got.size());
		assertEquals(45.0632, got.get(0).getLatitude(), 1e-9);
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
		// Its timeout was cancelled with the updates.
		AppDriver.idle(60000);
		assertEquals(1, got.size());
	}

	/** Job 35: no fix within 45 s shows the location error (on the plate pickup screen). */
	@Test
	public void noFixWithinTimeoutShowsLocationError() {
		Activity drawer = openMap(true);
		Activity plate = AppDriver.open(new Intent(drawer, PickupTargaActivity.class));
		((EditText) plate.findViewById(R.id.plate_number)).setText("GP012RS");
		clickButton(plate, plate.getString(R.string.button_confirm));
		AppDriver.idle(44000);
		assertFalse(AppDriver.dialogTexts().contains(plate.getString(R.string.unable_to_acquire_location)));
		AppDriver.idle(2000);
		assertTrue(AppDriver.dialogTexts().contains(plate.getString(R.string.unable_to_acquire_location)));
	}

	/** The showing dialog with the text. */
	private static AlertDialog shownDialogWith(String text) {
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && AppDriver.visibleTexts(dialog.getWindow().getDecorView()).contains(text)) {
				return (AlertDialog) dialog;
			}
		}
		throw new AssertionError("no dialog says " + text);
	}

	/** The texts of the text views under the view, shown on screen or not. */
	private static List<String> texts(android.view.View view) {
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	private static void clickButton(Activity activity, String text) {
		List<Button> found = new ArrayList<Button>();
		collectButtons(activity.getWindow().getDecorView(), text, found);
		assertEquals(1, found.size());
		found.get(0).performClick();
	}

	private static void collectButtons(android.view.View view, String text, List<Button> found) {
		if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
			found.add((Button) view);
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				collectButtons(((android.view.ViewGroup) view).getChildAt(i), text, found);
			}
		}
	}
}
