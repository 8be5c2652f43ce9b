package com.landadex.pista.carsharing.activity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.activity.drawer.DrawerItem;
import com.landadex.pista.carsharing.activity.drawer.NavigationDrawerFragment;
import com.landadex.pista.carsharing.fragments.ActiveBookingFragment;
import com.landadex.pista.carsharing.fragments.BookingListFragment;
import com.landadex.pista.carsharing.fragments.CarMapFragment;
import com.landadex.pista.carsharing.fragments.EmptyBookingFragment;
import com.landadex.pista.carsharing.model.Account;
import com.landadex.pista.carsharing.network.ResponseReceiver;
import com.landadex.pista.carsharing.permissions.PermissionCompat;
import com.landadex.pista.carsharing.task.UpdateAccountTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Main screen that every flow returns to. A navigation drawer opens the other screens; the content
 * area shows the map, or the rental in progress when the rental state is PICKUP. The drawer
 * fetches the current rental on start and then calls resetMapFragment or showActiveRental.
 * <p/>
 * Extras: "START_VIEW" 9 or any "REFRESH_MAP" asks for the map even during a rental; "START_VIEW"
 * 0, or none, lets the rental state choose.
 */
public class DrawerActivity extends BaseActivity implements
        NavigationDrawerFragment.NavigationDrawerCallbacks, PermissionCompat.PermissionResultListener {

    /**
     * The view number of the map, as START_VIEW and resetMapFragment carry it.
     */
    private static final int MAP_VIEW = 9;

    /**
     * The map's location permission request (CarMapFragment.checkLocationPermissions).
     */
    private static final int LOCATION_PERMISSION_REQUEST = 5;

    // Drawer positions, in the order buildDrawerItems lists them.
    private static final int POSITION_MAP = 0;
    private static final int POSITION_BOOKINGS = 1;
    private static final int POSITION_ARCHIVE = 2;
    private static final int POSITION_INVOICES = 3;
    private static final int POSITION_PROFILE = 4;
    private static final int POSITION_TARIFFS = 5;
    private static final int POSITION_INFO = 6;
    private static final int POSITION_FIAT_WORLD = 7;
    private static final int POSITION_CAR_CARD = 8;

    /**
     * Expiry of the user's driving licence as the server holds it. CarMapFragment refuses booking
     * and pickup from the expiry instant onward. Until the account arrives, and when the server
     * holds no expiry, it is the epoch, so the licence counts as expired.
     */
    public static Date licenseExpiryDate = new Date(0);

    private NavigationDrawerFragment navigationDrawerFragment;
    private CarMapFragment mapFragment;
    private LicenceReceiver licenceReceiver;
    private boolean showMapFirst;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Intent intent = getIntent();
        showMapFirst = intent.getIntExtra("START_VIEW", 0) == MAP_VIEW || intent.hasExtra("REFRESH_MAP");

        // Each drawer starts from the epoch until this user's account arrives.
        licenseExpiryDate = new Date(0);
        fetchLicenceExpiry();
        // The booking form's lists load now, so they are there once the user can reach the form.
        session.requestBookingLists();

        // setUp fetches the rental, and its answer shows the first view. Without a rental id the
        // map is shown before setUp returns.
        navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        navigationDrawerFragment.setUp(R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout), buildDrawerItems());
    }

    @Override
    protected void onDestroy() {
        if (licenceReceiver != null) {
            licenceReceiver.unregister(this);
        }
        super.onDestroy();
    }

    @Override
    protected String getScreenName() {
        return "drawer";
    }

    private List<DrawerItem> buildDrawerItems() {
        List<DrawerItem> items = new ArrayList<DrawerItem>();
        items.add(new DrawerItem(getString(R.string.drawer_map), 0));
        items.add(new DrawerItem(getString(R.string.drawer_bookings), 0));
        items.add(new DrawerItem(getString(R.string.drawer_archive), 0));
        items.add(new DrawerItem(getString(R.string.drawer_invoices), 0));
        items.add(new DrawerItem(getString(R.string.drawer_profile), 0));
        items.add(new DrawerItem(getString(R.string.drawer_tariffs), 0));
        items.add(new DrawerItem(getString(R.string.drawer_info), 0));
        items.add(new DrawerItem(getString(R.string.drawer_fiat_world), 0));
        items.add(new DrawerItem(getString(R.string.drawer_car_card), 0));
        return items;
    }

    @Override
    public void onDrawerItemSelected(int position) {
        switch (position) {
            case POSITION_MAP:
                resetMapFragment(MAP_VIEW);
                break;
            case POSITION_BOOKINGS:
                // With a booking the list shows, else the screen that only offers a new booking.
                showContent(session.getBookingId() != null ? BookingListFragment.newInstance() : new EmptyBookingFragment());
                break;
            case POSITION_ARCHIVE:
                startActivity(new Intent(this, ArchiveActivity.class));
                break;
            case POSITION_INVOICES:
                startActivity(new Intent(this, BookingListActivityV2.class));
                break;
            case POSITION_PROFILE:
                startActivity(new Intent(this, SchedaProfiloActivity.class));
                break;
            case POSITION_TARIFFS:
                startActivity(new Intent(this, TariffeActivity.class));
                break;
            case POSITION_INFO:
                startActivity(new Intent(this, InfoActivity.class));
                break;
            case POSITION_FIAT_WORLD:
                startActivity(new Intent(this, FiatWorldActivity.class));
                break;
            case POSITION_CAR_CARD:
                // The car card reads its extras unchecked, so "VEICOLO" is always put, null or not.
                Intent carCard = new Intent(this, DettaglioNoleggioActivity.class);
                carCard.putExtra("VEICOLO", session.getVehicle());
                startActivity(carCard);
                break;
            default:
                break;
        }
    }

    /**
     * Shows a new map, which loads the rental state again when it resumes. Every caller passes
     * MAP_VIEW.
     */
    @Override
    public void resetMapFragment(int position) {
        mapFragment = new CarMapFragment();
        // Keys the map reads from its arguments, such as the model id on drop-off, read as 0.
        mapFragment.setArguments(new Bundle());
        // The map's menu holds account, FAQ, logout, road assistance and the tour.
        mapFragment.setHasOptionsMenu(true);
        showContent(mapFragment);
    }

    /**
     * Called when the rental is in PICKUP: shows the rental in progress, unless the sender asked
     * for the map.
     */
    @Override
    public void showActiveRental() {
        if (showMapFirst) {
            resetMapFragment(MAP_VIEW);
        } else {
            showContent(ActiveBookingFragment.newInstance(session.getRentalDetail(), session.getServerTime()));
        }
    }

    private void showContent(Fragment fragment) {
        // The rental answer may arrive while another screen covers this one, after the state is
        // saved, so the commit allows state loss.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        onPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Passes the map's location permission result on to the map, if it is still shown. Before M
     * PermissionCompat calls this directly.
     */
    @Override
    public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == LOCATION_PERMISSION_REQUEST && mapFragment != null && mapFragment.isAdded()) {
            mapFragment.onPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * An account update without a body changes nothing and answers with the account as the
     * server holds it, licence expiry included.
     */
    private void fetchLicenceExpiry() {
        licenceReceiver = new LicenceReceiver();
        PendingIntent pendingIntent = licenceReceiver.createPendingIntent(this);
        new UpdateAccountTask(null, pendingIntent, this).doExecute();
    }

    /**
     * Stores the licence expiry from the account. A failure is only logged, and keeps the date
     * already held. It stays registered until the activity is destroyed.
     */
    private class LicenceReceiver extends ResponseReceiver {

        @Override
        public void handleResponse(Context context, Intent intent) {
            Account account = (Account) intent.getSerializableExtra("data");
            if (account != null) {
                Date expiry = account.getLicenseExpiryDate();
                licenseExpiryDate = expiry != null ? expiry : new Date(0);
            }
        }
    }
}
