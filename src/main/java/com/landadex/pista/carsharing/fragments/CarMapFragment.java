/*
 * Runs the car-sharing map screen. It requests available vehicles, charging stations, parking-lot
 * shapes and the current rental from services that reply through PendingIntent-backed
 * ResponseReceiver subclasses, and draws the results on a Google Map as clustered vehicle items,
 * station markers and polygons. onResume chooses a MapRenderer and calls loadRentalState, which
 * obtains the map asynchronously and then either queries the rental (rental id above 0) or fetches
 * free vehicles. Each receiver updates the shared AppStateManager session, redraws markers and
 * hides the loading dialog. A bottom popup handles booking, cancelling and ending a rental, and a
 * Timer runs the pre-pickup countdown.
 */
package com.landadex.pista.carsharing.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AnalyticsUtil;
import com.landadex.pista.carsharing.AppStateManager;
import com.landadex.pista.carsharing.ChargeBonusChecker;
import com.landadex.pista.carsharing.DialogFactory;
import com.landadex.pista.carsharing.LoadingDialogHelper;
import com.landadex.pista.carsharing.MapBoundsUtils;
import com.landadex.pista.carsharing.RouteDrawer;
import com.landadex.pista.carsharing.StyledAlertBuilder;
import com.landadex.pista.carsharing.UserLocationMarker;
import com.landadex.pista.carsharing.activity.AccountActivity;
import com.landadex.pista.carsharing.activity.DrawerActivity;
import com.landadex.pista.carsharing.activity.FaqActivity;
import com.landadex.pista.carsharing.activity.Listener;
import com.landadex.pista.carsharing.activity.QuickTourActivity;
import com.landadex.pista.carsharing.activity.RoadAssistanceActivity;
import com.landadex.pista.carsharing.activity.SplashActivity;
import com.landadex.pista.carsharing.activity.VehicleClusterRenderer;
import com.landadex.pista.carsharing.activity.dropoff.DropoffInfoActivity;
import com.landadex.pista.carsharing.activity.pickup.PickupQrCodeActivity;
import com.landadex.pista.carsharing.logging.DateUtils;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.location.CurrentLocationTracker;
import com.landadex.pista.carsharing.location.LocationCallback;
import com.landadex.pista.carsharing.map.DefaultRouteCalculator;
import com.landadex.pista.carsharing.map.FleetMapRenderer;
import com.landadex.pista.carsharing.map.GoogleMapRenderer;
import com.landadex.pista.carsharing.map.MapRenderer;
import com.landadex.pista.carsharing.map.RouteCalculator;
import com.landadex.pista.carsharing.model.BookingDetails;
import com.landadex.pista.carsharing.model.ClientInformation;
import com.landadex.pista.carsharing.model.Colonnina;
import com.landadex.pista.carsharing.model.CurrentParkingLot;
import com.landadex.pista.carsharing.model.Depositi;
import com.landadex.pista.carsharing.model.NotificationItem;
import com.landadex.pista.carsharing.model.NotificationParams;
import com.landadex.pista.carsharing.model.RentalDetail;
import com.landadex.pista.carsharing.model.Vehicle;
import com.landadex.pista.carsharing.model.Veicolo;
import com.landadex.pista.carsharing.network.AuthService;
import com.landadex.pista.carsharing.network.ChargingStationsService;
import com.landadex.pista.carsharing.network.DialogReceiver;
import com.landadex.pista.carsharing.network.NotificationService;
import com.landadex.pista.carsharing.network.ResponseReceiver;
import com.landadex.pista.carsharing.network.SettingsService;
import com.landadex.pista.carsharing.network.VehicleService;
import com.landadex.pista.carsharing.permissions.PermissionChecker;
import com.landadex.pista.carsharing.permissions.PermissionCompat;
import com.landadex.pista.carsharing.task.DeleteBookingTask;
import com.landadex.pista.carsharing.task.RentalTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarMapFragment extends android.support.v4.app.Fragment implements AdapterView.OnItemSelectedListener,
        com.google.android.gms.maps.GoogleMap.OnCameraChangeListener, com.google.maps.android.clustering.ClusterManager.OnClusterClickListener<Veicolo>,
        com.google.maps.android.clustering.ClusterManager.OnClusterItemClickListener<Veicolo>,
        Listener, LocationCallback, PermissionCompat.PermissionResultListener {
    public boolean locationEnabled = false;
    /**
     * Becomes true on the first location fix that onLocation handles. The zoom to the user and the
     * charging-station search near the user therefore happen once per fragment instance.
     */
    public boolean locationFixed = false;
    private RouteDrawer              routeOverlay;
    /**
     * Read from the FROM_PRENOTAZIONE_ACTIVE_BOOKING argument. It selects GoogleMapRenderer
     * instead of FleetMapRenderer in onResume. It also makes a PICKUP reply draw and open the
     * rented vehicle, and stops onLocation from searching stations near the user.
     */
    private boolean                  fromActiveBooking = false;
    private RentalStateReceiver      rentalStateReceiver;
    private BookingStatusReceiver    bookingStatusReceiver;
    /**
     * Milliseconds left in the pre-pickup countdown. PrePickupTimerReceiver sets it only when no
     * timer is running, and each tick of startCountdown lowers it by 1000 on the timer thread.
     */
    private long                     remainingMillis;
    private String                   bookingStart;
    /**
     * Bill notifications from the last NotificationListReceiver reply. notificationIndex steps
     * through them one dialog at a time, and notificationId holds the id of the notice on screen,
     * which its OK button marks as read.
     */
    private ArrayList<NotificationItem> notifications;
    private long                        notificationId;
    private int                         notificationIndex;
    private PendingIntent                   rentalIntent;
    private RentalTask                      rentalTask;
    /**
     * Strategy state that switchToPickupStrategy records (PICKUP there) and prepareBookingStrategy
     * reads. onStop sets it back to null.
     */
    private AppStateManager.RentalState     rentalState;
    private boolean                         paused;
    /**
     * Route and marker strategies. markerStrategy is replaced in onResume, prepareBookingStrategy
     * and switchToPickupStrategy. It is used for zooming, showing the user position, computing
     * bounds and configuring the options menu.
     */
    private RouteCalculator                 routeStrategy;
    private MapRenderer                     markerStrategy;
    /**
     * Vehicle and deposit from the last BookingDetails passed to handleBookingDetails. A null
     * bookedVehicle lets prepareBookingStrategy fall back to the fleet renderer.
     */
    private Vehicle                         bookedVehicle;
    private Depositi                        bookedDeposit;
    private Location                        lastLocation;
    private Menu                            optionsMenu;
    private CurrentLocationTracker          locationTracker;
    private BroadcastReceiver               insolvencyReceiver;
    private UserLocationMarker userLocationMarker;
    private SupportMapFragment mapFragment;
    private com.google.android.gms.maps.GoogleMap googleMap;
    /**
     * Created in setupClusters once the map is ready, so it is null until onMapReady has run.
     * clearClusters checks for that case.
     */
    private com.google.maps.android.clustering.ClusterManager<Veicolo> clusterManager;
    /**
     * Holds either the search result from loadFromUri or the deposit marker from addDepositMarker.
     * fitMapBounds includes its position in the camera bounds.
     */
    private com.google.android.gms.maps.model.Marker  searchMarker;
    /**
     * Lowest zoom the camera may show, read from R.integer.mapMinZoom. onCameraChange pushes the
     * camera back up to this level.
     */
    private int    minZoom;
    private View   rootView;
    private boolean mapInitialized;
    /**
     * Y coordinate of the last ACTION_DOWN on the vehicle popup, used to detect a downward swipe.
     */
    private float                lastTouchY;
    private VehicleService       vehicleService;
    private ChargingStationsService chargingStationsService;
    /**
     * Data from the last vehicle, station and parking-lot replies. parkingLots has package access
     * and is created only in loadRentalState, so it is null until onResume has run.
     */
    private ArrayList<Veicolo>   vehicles;
    private ArrayList<Colonnina> chargingStations;
    ArrayList<CurrentParkingLot> parkingLots;
    private ArrayList<com.google.android.gms.maps.model.Marker> vehicleMarkers;
    /**
     * Station markers currently on the map. Only stations added while isShowColonnine is set
     * appear here. The marker click handler uses membership in this list to recognise a station.
     */
    private ArrayList<com.google.android.gms.maps.model.Marker> chargingMarkers;
    /**
     * Parking-lot polygons drawn by addParkingPolygon. They are removed from the map before each
     * redraw.
     */
    private ArrayList<com.google.android.gms.maps.model.Polygon> lotPolygons;
    private RefreshReceiver              refreshReceiver;
    private SettingsService              settingsService;
    private LoadingDialogHelper loadingDialog;
    private ImageButton settingsButton;
    private ImageButton refreshButton;
    private ImageButton myLocationButton;
    /**
     * Application-wide session from AppStateManager. It holds the rental id and state, the booking
     * and pairing codes, the selected vehicle and the display flags, and every receiver reads and
     * writes it.
     */
    private AppStateManager rentalSession;

    private LinearLayout carPopLayout;
    private LinearLayout bookingLayout;
    private LinearLayout rentalLayout;
    private ImageView    dragCloseButton;
    private TextView     vehicleNameView;
    private TextView     routeLink;
    private TextView     addressView;
    private TextView     fuelLabelView;
    private ImageView    fuelImageView;
    private TextView     fuelValueView;
    private TextView     rangeView;
    private TextView     seatsView;
    private TextView     plateView;
    private Button       okBookingButton;
    private Button       confirmBookingButton;
    private Button       cancelBlankButton;
    private Button       okDropoffButton;
    private TextView     remainingLabel;
    private TextView     remainingValue;
    private LinearLayout searchLayout;
    private EditText     searchField;
    private ImageButton  searchCancelButton;
    private Button       directPickupButton;
    /**
     * At most one countdown timer exists. It is cancelled and set to null when the rental ends,
     * when it moves to PICKUP or when the fragment is destroyed. A new one is started only while
     * this field is null.
     */
    private Timer        countdownTimer;
    private PrePickupTimerReceiver prePickupReceiver;
    private NotificationService   notificationService;
    /**
     * True while a refresh of a known rental is in flight. While it is set, PickupResultReceiver
     * skips zooming to the booked vehicle and then resets it. RentalStateReceiver and the free
     * branch of refreshRentalStatus also reset it.
     */
    private boolean pendingRefresh;

    private boolean carPopupVisible = false;

    @Override
    public boolean onClusterItemClick(Veicolo item) {
        return onVehicleSelected(item);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The fragment keeps its root view when its view is recreated. A previous root view that
        // is still attached to a container is detached before a new layout is inflated into the
        // field.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        try {
            rootView = inflater.inflate(R.layout.fragment_gmap, container, false);
        } catch (InflateException e) {
            Logger.debug("InflateError", "Inflate error in GMapFragment");
        }

        minZoom = getResources().getInteger(R.integer.mapMinZoom);

        // The session and service singletons come from the activity, so this method needs an
        // attached activity.
        rentalSession = AppStateManager.getInstance(getActivity().getApplicationContext());

        vehicleService = VehicleService.getInstance(getActivity());
        chargingStationsService = ChargingStationsService.getInstance(getActivity());
        // Marker and polygon lists start empty here. Later redraws replace them with new lists.
        vehicleMarkers = new ArrayList<com.google.android.gms.maps.model.Marker>();
        chargingMarkers = new ArrayList<com.google.android.gms.maps.model.Marker>();
        lotPolygons = new ArrayList<com.google.android.gms.maps.model.Polygon>();

        locationTracker = new CurrentLocationTracker(getActivity());
        // The fragment is registered as the tracker's callback, so each fix arrives in onLocation.
        locationTracker.setCallback(this);
        locationTracker.requestLocation(this);
        loadingDialog = new LoadingDialogHelper(getActivity());
        // A map fragment that the fragment manager already holds under R.id.mapfragment is reused.
        // Otherwise a new SupportMapFragment is added through the child fragment manager into
        // R.id.map_ll, so mapFragment is always set before initMap asks it for the map.
        mapFragment = ((SupportMapFragment) getFragmentManager().findFragmentById(R.id.mapfragment));
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            android.support.v4.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.map_ll, mapFragment, "MAPS_CORPORATE");
            transaction.commit();
        }

        chargingStations = new ArrayList<Colonnina>();
        vehicles = new ArrayList<Veicolo>();

        mapInitialized = true;

        /**
         * vehicle pop layout
         */
        carPopLayout = (LinearLayout) rootView.findViewById(R.id.car_pop_fragment);
        // Detects a downward swipe on the popup. ACTION_DOWN stores the y position, and any
        // ACTION_MOVE below it (for example from 100 to 130 pixels) posts hideCarPopup after 200
        // ms. Each such move posts its own hide, which causes no problem because hiding can be
        // repeated.
        carPopLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motion) {

                if (motion.getAction() == MotionEvent.ACTION_DOWN) {
                    lastTouchY = motion.getY();
                }
                if (motion.getAction() == MotionEvent.ACTION_MOVE) {
                    if (motion.getY() > lastTouchY) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideCarPopup(null);
                            }
                        }, 200);

                    }
                }
                // Consume the event
                return true;
            }
        });

        bookingLayout = (LinearLayout) rootView.findViewById(R.id.map_car_prenotazione);
        rentalLayout = (LinearLayout) rootView.findViewById(R.id.map_car_terminanoleggio);
        dragCloseButton = (ImageView) rootView.findViewById(R.id.dragger_close_car_pop);
        ((ImageView) rootView.findViewById(R.id.termina_noleggio_info)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a fixed web page with whatever app handles ACTION_VIEW.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://rental-service.example/media/info/closeRental"));
                startActivity(browserIntent);
            }
        });
        dragCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideCarPopup(null);
            }
        });
        /**
         * map search layout
         */
        searchLayout = (LinearLayout) rootView.findViewById(R.id.search_layout_map);

        /**
         * map manu buttons
         */
        settingsButton = (ImageButton) rootView.findViewById(R.id.map_button_settings);

        searchField = (EditText) rootView.findViewById(R.id.search_text);

        refreshButton = (ImageButton) rootView.findViewById(R.id.map_button_refresh);
        // A manual refresh first asks SettingsService for the app state. RefreshReceiver then
        // updates the session and calls refreshRentalStatus. The button stays disabled until a
        // receiver enables it again, which prevents overlapping refreshes.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshButton.setEnabled(false);
                settingsService = SettingsService.getInstance(getActivity());
                refreshReceiver = new RefreshReceiver();
                PendingIntent intent = refreshReceiver.createPendingIntent(getActivity());
                settingsService.fetchState(intent);
                loadingDialog.showLoading();
            }
        });

        // The refresh button starts disabled. The first parking-lot, vehicle-list, rental-state or
        // refresh reply enables it.
        refreshButton.setEnabled(false);


        /**
         * search textview listener
         */
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int action, KeyEvent ev) {
                // Any of these IME actions, including UNSPECIFIED, runs the search and reports the
                // action as handled. Other action codes return false so the default handling runs.
                switch (action) {
                    case EditorInfo.IME_ACTION_GO:
                    case EditorInfo.IME_ACTION_SEARCH:
                    case EditorInfo.IME_ACTION_SEND:
                    case EditorInfo.IME_ACTION_NEXT:
                    case EditorInfo.IME_ACTION_UNSPECIFIED:
                    case EditorInfo.IME_ACTION_PREVIOUS:
                    case EditorInfo.IME_ACTION_DONE:
                        onSearchClicked(null);
                        return true;
                    default:
                        return false;
                }
            }
        });

        // The clear button appears as soon as the text is non-empty. afterTextChanged hides it
        // again once the text is empty, for example after the clear button sets the field to an
        // empty string.
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence seq, int start, int before, int count) {
                String msg = seq.toString();
                if (msg.length() > 0) {
                    searchCancelButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String msg = s.toString();
                if (msg.length() == 0) {
                    searchCancelButton.setVisibility(View.INVISIBLE);
                }
            }
        });
        /**
         * search focus listener
         */
        SearchFocusListener listener = new SearchFocusListener();
        searchField.setOnFocusChangeListener(listener);

        myLocationButton = (ImageButton) rootView.findViewById(R.id.map_button_mylocation);
        myLocationButton.setEnabled(true);
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Zooming to the user needs both coarse and fine location permission. Without
                // them, a dialog leads the user to this app's settings page.
                if (PermissionChecker.checkPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        PermissionChecker.checkPermission(getActivity(),
                                Manifest.permission.ACCESS_FINE_LOCATION) ==
                                PackageManager.PERMISSION_GRANTED) {
                    markerStrategy.zoomToLocation(googleMap, locationTracker.getLastLocation(), 1000);
                } else {
                    showPermissionDialog(getActivity());
                }
            }
        });

        ((ImageButton) rootView.findViewById(R.id.search_edit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSearchClicked(view);
            }
        });
        // The clear button stays hidden until text is typed. Pressing it empties the field and
        // hides the button.
        searchCancelButton = (ImageButton) rootView.findViewById(R.id.search_cancel);
        searchCancelButton.setVisibility(View.INVISIBLE);
        searchCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchField.setText("");
                searchCancelButton.setVisibility(View.INVISIBLE);
            }
        });
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSettingsDialog();
            }
        });

        settingsButton.setEnabled(true);

        // bindBookingViews runs after settingsButton is assigned because it may enable that
        // button. Both binders need rootView.
        bindBookingViews();
        bindDropoffButton();

        directPickupButton = (Button) rootView.findViewById(R.id.direct_pickup_map_button);
        directPickupButton.setEnabled(true);
        // Direct pickup first rejects an expired licence: when the current time is not before
        // DrawerActivity.licenseExpiryDate, the expired-licence dialog shows and nothing else
        // runs. With a last location and both permissions, it sets the quick-tour flag and opens
        // the QR code pickup screen.
        directPickupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Date now = new Date();
                if (!now.before(DrawerActivity.licenseExpiryDate)) {
                    DialogFactory.createLicenseExpiredDialog(getActivity()).show();
                } else {
                    if (locationTracker != null && locationTracker.getLastLocation() != null &&
                            PermissionChecker.checkPermission(getActivity(),
                                    Manifest.permission.ACCESS_COARSE_LOCATION) ==
                                    PackageManager.PERMISSION_GRANTED &&
                            PermissionChecker.checkPermission(getActivity(),
                                    Manifest.permission.ACCESS_FINE_LOCATION) ==
                                    PackageManager.PERMISSION_GRANTED) {
                        rentalSession.setQuickTour(true);
                        Intent intent = new Intent(getActivity(), PickupQrCodeActivity.class);
                        startActivity(intent);
                    } else if (locationTracker != null && (locationTracker == null
                            || locationTracker.getLastLocation() != null)) {
                        showPermissionDialog(getActivity());
                    } else {
                        if (checkLocationPermissions()) {
                            showGpsDialog();
                        }
                    }
                }
            }
        });

        // Arguments may mark the screen as opened from an active booking and may carry the booked
        // vehicle. That vehicle becomes the session's selected vehicle before any reply arrives.
        if (getArguments() != null) {
            if (getArguments().containsKey("FROM_PRENOTAZIONE_ACTIVE_BOOKING")) {
                fromActiveBooking = getArguments().getBoolean("FROM_PRENOTAZIONE_ACTIVE_BOOKING");
            }
            if (getArguments().containsKey("VEICOLO_FROM_ACTIVE_BOOKING")) {
                Veicolo v = (Veicolo) getArguments().getSerializable("VEICOLO_FROM_ACTIVE_BOOKING");
                rentalSession.setVehicle(v);
            }
        }

        // Error codes requested here are copied into bookingStatusReceiver when a booking is
        // confirmed, if the session has them by then.
        rentalSession.requestErrorCodes();

        return rootView;
    }

    /**
     * show permission dialog
     */
    private void showPermissionDialog(final Activity context) {

        // Yes dismisses the dialog and opens the system application-details screen for the given
        // activity's package, where location permission can be granted. No only dismisses.
        StyledAlertBuilder builder = new StyledAlertBuilder(getActivity());
        Resources res = getResources();

        String msg = res.getString(R.string.gps_message_permission);
        String label = res.getString(R.string.gps_title_permission);

        builder.setTitle(label);
        builder.setMessage(msg);
        builder.setNegativeButton(res.getString(R.string.segnalazione_label_no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.setPositiveButton(res.getString(R.string.segnalazione_label_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent settingsIntent = new Intent();
                        settingsIntent.setAction(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri
                                .fromParts("package", context.getPackageName(), null);
                        settingsIntent.setData(uri);
                        startActivity(settingsIntent);
                    }
                }).show();
    }


    /**
     * The receiver is created once and reused, so onStop can unregister the same instance that
     * each onStart registers. It listens for the INSOLVENT and PAST_DUE_BILL actions.
     */
    private void registerInsolvencyReceiver() {
        if (insolvencyReceiver == null) {
            insolvencyReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Bundle extra = intent.getExtras();
                    // The broadcast must carry a code extra. Its value, not the action name,
                    // decides which notifications are fetched.
                    String type = extra.getString("code");
                    // PAST_DUE_BILL (any case) fetches past-due bill notifications, and any other
                    // code fetches the other kind. The tour and help flags are cleared because onStart()
                    // uses them to start the same fetches.
                    if (type.equalsIgnoreCase("PAST_DUE_BILL")) {
                        fetchBillNotifications(true);
                    } else {
                        fetchBillNotifications(false);
                    }
                    rentalSession.setShowTour(false);
                    rentalSession.setShowHelp(false);
                }
            };
        }
        IntentFilter intFilt = new IntentFilter();
        intFilt.addAction("INSOLVENT");
        intFilt.addAction("PAST_DUE_BILL");
        getActivity().registerReceiver(insolvencyReceiver, intFilt);

    }

    /**
     * Binds the booking popup's views and wires its buttons. It reads from rootView, so it must
     * run after inflation in onCreateView.
     */
    private void bindBookingViews() {
        vehicleNameView = (TextView) rootView.findViewById(R.id.nome_veicolo);
        addressView = (TextView) rootView.findViewById(R.id.indirizzo_veicolo);
        fuelLabelView = (TextView) rootView.findViewById(R.id.stato_carburante_text_view);
        fuelValueView = (TextView) rootView.findViewById(R.id.stato_carburante_text_valore);
        fuelImageView = (ImageView) rootView.findViewById(R.id.stato_carburante_image_view);
        rangeView = (TextView) rootView.findViewById(R.id.autonomia_residua_text_valore);
        seatsView = (TextView) rootView.findViewById(R.id.numero_posti_text_valore);
        plateView = (TextView) rootView.findViewById(R.id.numero_targa_text_valore);
        okBookingButton = (Button) rootView.findViewById(R.id.btnOkPrenotazione);
        okBookingButton.setEnabled(true);

        remainingLabel = (TextView) rootView.findViewById(R.id.tempo_rimanente_label);
        remainingValue = (TextView) rootView.findViewById(R.id.tempo_rimanente_valore);
        // The remaining-time views stay hidden until updateBookingButtons(true) shows them for a
        // booked vehicle.
        remainingLabel.setVisibility(View.INVISIBLE);
        remainingValue.setVisibility(View.INVISIBLE);

        // Picking up a booked car checks the licence date, then needs a last location and both
        // permissions. With location services on, it opens the QR code pickup screen; with them
        // off, it shows the GPS settings dialog. Without a location or permission,
        // checkLocationPermissions requests what is missing, and the GPS dialog appears only when
        // permissions were already granted.
        okBookingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Date now = new Date();
                if (!now.before(DrawerActivity.licenseExpiryDate)) {
                    DialogFactory.createLicenseExpiredDialog(getActivity()).show();
                } else {
                    if (locationTracker != null && locationTracker.getLastLocation() != null &&
                            PermissionChecker.checkPermission(getActivity(),
                                    Manifest.permission.ACCESS_COARSE_LOCATION) ==
                                    PackageManager.PERMISSION_GRANTED &&
                            PermissionChecker.checkPermission(getActivity(),
                                    Manifest.permission.ACCESS_FINE_LOCATION) ==
                                    PackageManager.PERMISSION_GRANTED) {
                        if (isLocationEnabled(getActivity())) {
                            Intent intent = new Intent(getActivity(), PickupQrCodeActivity.class);
                            startActivity(intent);
                        } else {
                            showGpsDialog();
                        }
                    } else {
                        if (checkLocationPermissions()) {
                            showGpsDialog();
                        }
                    }
                }
            }
        });


        // This button sends the booking request. It shows the loading dialog and starts a
        // PRE_PICKUP RentalTask for the selected vehicle, and BookingStatusReceiver handles the
        // reply.
        confirmBookingButton = (Button) rootView.findViewById(R.id.btnAnnulla);
        confirmBookingButton.setEnabled(true);


        confirmBookingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Date now = new Date();
                if (!now.before(DrawerActivity.licenseExpiryDate)) {
                    DialogFactory.createLicenseExpiredDialog(getActivity()).show();
                } else {
                    loadingDialog.showLoading();
                    // bookingStatusReceiver is created in onResume(), so this button relies on onResume() having
                    // run.
                    PendingIntent intent = bookingStatusReceiver.createPendingIntent(getActivity());
                    // Maps server error codes to message resources for the receiver. For example,
                    // USER_FAR_AWAY_FROM_VEHICLE maps to pickup_error_vehicle_too_far.
                    Map<String, Integer> errorMessages = new HashMap<String, Integer>();
                    errorMessages
                            .put("NOT_PLUGGED_IN", R.string.dropoff_vehicle_plug);
                    errorMessages.put("USER_FAR_AWAY_FROM_VEHICLE",
                            R.string.pickup_error_vehicle_too_far);
                    errorMessages.put("VEHICLE_NOT_CORRESPONDING",
                            R.string.pickup_error_message_targa);
                    errorMessages
                            .put("VEHICLE_NOT_AVAILABLE", R.string.pickup_error_message);
                    errorMessages
                            .put("MISSING_PAYMENT_DATA", R.string.pickup_error_payment);
                    errorMessages.put("USER_NOT_AUTHORIZED",
                            R.string.pickup_error_authorization);
                    errorMessages
                            .put("INSOLVENT_USER", R.string.alert_text_notification_insolvent_message);
                    bookingStatusReceiver.setErrorMessages(errorMessages);
                    if (rentalSession.getErrorCodes() != null)
                        bookingStatusReceiver.setErrorCodes(rentalSession.getErrorCodes());
                    // The task takes the selected vehicle's location and plate. If no vehicle is
                    // selected, toLocation throws on the null vehicle. The catch logs it and hides
                    // the loading dialog, so the screen is not left blocked.
                    try {

                        rentalTask = new RentalTask(intent, getActivity(), "PRE_PICKUP",
                                toLocation(rentalSession.getVehicle()),
                                rentalSession.getVehicle().getPlate(), false);
                        rentalTask.execute(intent);
                    } catch (Exception e) {
                        Logger.error("***", e.getMessage());
                        hideLoadingDialog();
                    }
                }
            }
        });

        cancelBlankButton = (Button) rootView.findViewById(R.id.btnAnnullaBianco);
        cancelBlankButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmCancelBooking();
            }
        });

        routeLink = (TextView) rootView.findViewById(R.id.percorso_auto_prenotazione);
        // Adds the underline flag while keeping the existing paint flags.
        routeLink.setPaintFlags(routeLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        routeLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // routeOverlay exists only after the map is ready and initMap found location
                // permission granted. A route is then drawn from the tracker's last position to
                // the selected vehicle; otherwise a generic route-error dialog appears.
                if (routeOverlay != null) {
                    routeStrategy = new DefaultRouteCalculator();

                    if (PermissionChecker.checkPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                            PermissionChecker.checkPermission(getActivity(),
                                    Manifest.permission.ACCESS_FINE_LOCATION) ==
                                    PackageManager.PERMISSION_GRANTED) {
                        routeStrategy.calculateRoute(
                                routeOverlay, rentalSession.getVehicle(), locationTracker.getLastLatLng());
                    } else {
                        showPermissionDialog(getActivity());
                    }
                } else {
                    DialogFactory.createResourceMessageDialog(getActivity(), R.string.attention_title,
                            R.string.mostra_percorso_general_error).show();
                }
            }
        });

        // When location services are off at bind time, the GPS dialog shows only if permissions
        // are already granted. Otherwise checkLocationPermissions starts a permission request
        // instead.
        if (!isLocationEnabled(getActivity())) {
            settingsButton.setEnabled(true);
            if (checkLocationPermissions())
                showGpsDialog();
        }
    }

    /**
     * Asks the user to turn on location. Yes opens the system location-source settings, and No
     * only dismisses.
     */
    public void showGpsDialog() {
        StyledAlertBuilder builder = new StyledAlertBuilder(getActivity());
        Resources res = getResources();

        String msg = res.getString(R.string.gps_message);
        String label = res.getString(R.string.gps_title);

        builder.setTitle(label);
        builder.setMessage(msg);
        builder.setNegativeButton(res.getString(R.string.segnalazione_label_no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setPositiveButton(res.getString(R.string.segnalazione_label_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                }).show();
    }

    /**
     * From KitKat on, the LOCATION_MODE secure setting decides. A missing setting leaves the mode
     * at 0, which equals LOCATION_MODE_OFF, so the result is false. On older versions, any
     * non-empty LOCATION_PROVIDERS_ALLOWED list counts as enabled.
     */
    public static boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        String locationProviders;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure
                        .getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                Logger.error("***", e.getMessage());
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;

        } else {
            locationProviders = Settings.Secure
                    .getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Ending a rental needs a last location. Its latitude, longitude and accuracy go to
     * DropoffInfoActivity under the keys lat, lon and accuracy. Without a location, the permission
     * dialog appears instead.
     */
    private void bindDropoffButton() {
        okDropoffButton = (Button) rootView.findViewById(R.id.btnOkTermina);
        okDropoffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideCarPopup(null);
                if (locationTracker != null && locationTracker.getLastLocation() != null) {
                    final double lat = locationTracker.getLastLocation().getLatitude();
                    final double lng = locationTracker.getLastLocation().getLongitude();
                    final float acc = locationTracker.getLastLocation().getAccuracy();

                    final Intent intent = new Intent(getActivity(), DropoffInfoActivity.class);
                    intent.putExtra("lat", lat);
                    intent.putExtra("lon", lng);
                    intent.putExtra("accuracy", acc);

                    // The vehicle model id and fuel level come from the fragment arguments. A
                    // missing key reads as 0.
                    long modelId = getArguments().getLong("idModelVehicle");
                    long fuelState = getArguments().getLong("fuelLvl");

                    // If ChargeBonusChecker shows a bonus dialog, it returns true and the activity
                    // starts from that dialog's button. Otherwise the activity starts at once, so
                    // each path starts DropoffInfoActivity exactly once.
                    boolean bonusShown = ChargeBonusChecker.showBonusIfEligible(getActivity(), modelId, fuelState,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    startActivity(intent);
                                }
                            });
                    if (!bonusShown) {
                        startActivity(intent);
                    }
                } else {
                    showPermissionDialog(getActivity());
                }
            }
        });
    }

    /**
     * Hiding the popup and both its panels brings the search bar back, while the two show methods
     * below hide the search bar.
     */
    public void hideCarPopup(View view) {
        bookingLayout.setVisibility(View.GONE);
        rentalLayout.setVisibility(View.GONE);
        carPopLayout.setVisibility(View.GONE);
        carPopupVisible = false;
        showSearchLayout();
    }

    /**
     * Shows the booking panel of the popup; showRentalPopup shows the rental panel instead. Each
     * of these methods leaves only one panel visible.
     */
    public void showCarPopup() {
        carPopupVisible = true;
        bookingLayout.setVisibility(View.VISIBLE);
        rentalLayout.setVisibility(View.GONE);
        carPopLayout.setVisibility(View.VISIBLE);
        hideSearchLayout();
    }

    public void showRentalPopup() {
        carPopupVisible = true;
        bookingLayout.setVisibility(View.GONE);
        rentalLayout.setVisibility(View.VISIBLE);
        carPopLayout.setVisibility(View.VISIBLE);
        hideSearchLayout();
    }

    /**
     * Counts the loaded vehicles, stations and parking lots for the settings dialog; each loop
     * ends with its count equal to the list size. parkingLots must already exist, which holds once
     * loadRentalState has run.
     */
    private void showSettingsDialog() {
        int currentVehicleCount = 0;
        int currentNearbyVehiclesCount = 0;
        int currentChargingStationsCount = 0;
        int currentParkingLotsCount = 0;
        if (vehicles.size() > 0) {
            for (Veicolo v : vehicles) {
                currentVehicleCount++;
            }
        }
        if (chargingStations.size() > 0) {
            for (Colonnina c : chargingStations) {
                currentChargingStationsCount++;
            }
        }
        if (parkingLots.size() > 0) {
            for (CurrentParkingLot p : parkingLots) {
                currentParkingLotsCount++;
            }
        }
        // The nearby vehicles count passed to the dialog is always 0.
        SettingsDialogFragment dialogFragment = SettingsDialogFragment.newInstance(
                currentVehicleCount,
                currentNearbyVehiclesCount,
                currentChargingStationsCount,
                currentParkingLotsCount,
                new SettingsDialogFragment.SettingsListener() {
                    @Override
                    public void onSettingsChanged(
                            boolean showVehicles,
                            boolean showNearbyVehicles,
                            boolean showChargingStations,
                            boolean showParkingLots) {
                        // Without a rental (id 0 or below), the vehicle layer is rebuilt. Cluster
                        // items are cleared, the selected vehicle is dropped and every loaded
                        // vehicle is passed to addVehicleMarker again, which adds it only while
                        // isShowCarOne is set.
                        if (rentalSession.getRentalId() <= 0) {
                            clearClusters(vehicles);
                            vehicleMarkers = new ArrayList<com.google.android.gms.maps.model.Marker>();
                            rentalSession.setVehicle(null);
                            for (Veicolo v : vehicles) {
                                addVehicleMarker(v);
                            }
                            clusterManager.cluster();
                        }
                        // Station markers are removed and added again, so a changed
                        // isShowColonnine flag takes effect. Parking polygons are redrawn when
                        // showParkingLots is true and removed otherwise.
                        if (chargingMarkers.size() != 0) {
                            removeMarkers(chargingMarkers);
                        }
                        if (chargingStations.size() > 0) {
                            for (Colonnina c : chargingStations) {
                                addChargingMarker(c);
                            }
                        }
                        if (showParkingLots) {
                            if (lotPolygons.size() != 0) {
                                removePolygons(lotPolygons);
                            }
                            lotPolygons = new ArrayList<com.google.android.gms.maps.model.Polygon>();
                            for (CurrentParkingLot p : parkingLots) {
                                addParkingPolygon(p);
                            }
                        } else {
                            removePolygons(lotPolygons);
                        }
                    }
                });
        // The dialog is shown on the activity's framework fragment manager, and the vehicle popup
        // behind it is closed.
        dialogFragment.show(getActivity().getFragmentManager(), "DIALOG_SETTINGS");
        hideCarPopup(null);
    }

    /**
     * search clicked
     *
     * @param view
     */
    public void onSearchClicked(View view) {
        // Hides the keyboard of whichever view has focus. Failures here are logged and the search
        // still runs.
        try {
            View focusedView = getActivity().getCurrentFocus();
            if (focusedView != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(
                        focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            Logger.error("***", e.getMessage());
        }
        // An empty field leaves locationName empty, and nothing is searched.
        String locationName = "";
        if (searchField.getText().length() > 0) {
            locationName = "" + searchField.getText();
        }
        if (locationName.length() > 0) {
            // Geocodes the text into at most five addresses and uses only the first. The camera
            // jumps to it at zoom 15, then animates to zoom 17 over 1000 ms. If there is no
            // result, or the geocoder throws an IOException, a toast shows with the search text.
            Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
            try {
                List<Address> addresses = geocoder.getFromLocationName(locationName, 5);

                if (addresses.size() > 0) {
                    Double lat = addresses.get(0).getLatitude();
                    Double lon = addresses.get(0).getLongitude();
                    Logger.debug("lat-long", lat + "......." + lon);

                    LatLng latLng = new LatLng(lat, lon);
                    googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(latLng, 15.0F));
                    googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(17.0F), 1000, null);

                } else {
                    Toast.makeText(getActivity(),
                            getResources().getString(R.string.search_no_result) + " " + locationName,
                            Toast.LENGTH_SHORT).show();
                }

            } catch (IOException e) {
                Logger.error("***", e.getMessage());
                Toast.makeText(getActivity(),
                        getResources().getString(R.string.search_no_result) + " " + locationName,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Each resume restarts location updates, reloads the rental state and creates new rental-state
     * and booking receivers.
     */
    @Override
    public void onResume() {
        locationTracker.resumeUpdates();
        paused = false;

        loadRentalState();
        mapFragment.onStart();
        rentalStateReceiver = new RentalStateReceiver();
        bookingStatusReceiver = new BookingStatusReceiver();
        // GoogleMapRenderer is used for a screen opened from an active booking, and
        // FleetMapRenderer otherwise. Both share the single marker from getUserLocationMarker.
        if (fromActiveBooking) {
            markerStrategy = new GoogleMapRenderer(getActivity(), rentalSession, getUserLocationMarker());
        }
        else {
            markerStrategy = new FleetMapRenderer(getActivity(), getUserLocationMarker());
        }
        AnalyticsUtil.getInstance().trackScreen("P");
        showSearchLayout();
        // Location is requested only when both permissions are granted.
        if (PermissionChecker.checkPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && PermissionChecker.checkPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            locationTracker.requestLocation(null);
        super.onResume();
    }

    /**
     * Pausing closes the popup. When permissions allow, it also pauses location updates, which
     * onResume restarts.
     */
    @Override
    public void onPause() {
        paused = true;
        hideCarPopup(null);
        if (PermissionChecker.checkPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && PermissionChecker.checkPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            locationTracker.pauseUpdates();
        super.onPause();
    }

    /**
     * Cancels the countdown timer so its background thread stops ticking after the fragment is
     * gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (countdownTimer != null) {
                countdownTimer.cancel();
                countdownTimer = null;
            }
        } catch (Exception e) {
            Logger.error("***", e.getMessage());
        }
    }

    private void hideSearchLayout() {
        searchLayout.setVisibility(View.GONE);
    }

    public void showSearchLayout() {
        searchLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered on every start and unregistered in onStop().
        registerInsolvencyReceiver();
        AnalyticsUtil.getInstance().trackScreen("P");
        if (rentalSession.isShowTour()) {
            fetchBillNotifications(true);
        } else if (rentalSession.isShowHelp()) {
            fetchBillNotifications(false);
        }
        rentalSession.setShowTour(false);
        rentalSession.setShowHelp(false);
    }

    /**
     * Reloads what the map shows. It asks for the map, fetches parking lots into a new list and
     * clears any route, then shows the loading dialog. With a rental id above 0, it queries the
     * rental through RentalTask and RentalStateReceiver and hides direct pickup. Otherwise it
     * marks the session LIBERO and fetches available vehicles.
     */
    public void loadRentalState() {
        initMap();
        parkingLots = new ArrayList<CurrentParkingLot>();
        fetchParkingLots();
        if (PermissionChecker.checkPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && PermissionChecker.checkPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && routeOverlay != null) {
            routeOverlay.clearRoute();
        }
        // The loading dialog shown here is hidden through hideLoadingDialog by whichever receiver
        // answers.
        if (loadingDialog != null)
            loadingDialog.showLoading();
        if (rentalSession.getRentalId() > 0) {
            directPickupButton.setVisibility(View.GONE);
            if (rentalStateReceiver == null) {
                rentalStateReceiver = new RentalStateReceiver();
            }
            // A receiver still registered from an earlier request is unregistered before a new
            // PendingIntent is made from it.
            if (rentalStateReceiver.isRegistered()) {
                rentalStateReceiver.unregister(getActivity());
            }

            rentalIntent = rentalStateReceiver.createPendingIntent(getActivity());

            rentalTask = new RentalTask(rentalIntent, getActivity(), rentalSession.getRentalId());
            rentalTask.execute(rentalIntent);
        } else {
            directPickupButton.setVisibility(View.VISIBLE);
            rentalSession.setRentalState(AppStateManager.RentalState.LIBERO);
            fetchVehicles("AVAILABLE");
        }
    }

    /**
     * Works like the rental branch of loadRentalState but does not reload the map or parking lots.
     * pendingRefresh is set so PickupResultReceiver will not move the camera. Without a rental,
     * the countdown stops, the session returns to LIBERO, the route is cleared and free vehicles
     * are fetched.
     */
    public void refreshRentalStatus() {
        try {
            if (rentalSession.getRentalId() > 0) {
                if (rentalStateReceiver.isRegistered()) {
                    rentalStateReceiver.unregister(getActivity());
                }
                pendingRefresh = true;
                rentalIntent = rentalStateReceiver.createPendingIntent(getActivity());
                rentalTask = new RentalTask(rentalIntent, getActivity(), rentalSession.getRentalId());
                rentalTask.execute(rentalIntent);
            } else {
                if (countdownTimer != null) {
                    countdownTimer.cancel();
                    countdownTimer = null;
                }
                pendingRefresh = false;
                rentalSession.setRentalState(AppStateManager.RentalState.LIBERO);
                fetchVehicles("AVAILABLE");
                if (routeOverlay != null) {
                    routeOverlay.clearRoute();
                }

                // routeLink is visible only for a booked vehicle, so the popup closes only when it
                // still shows the booking that has ended.
                if (carPopLayout.getVisibility() == View.VISIBLE && routeLink.getVisibility() == View.VISIBLE)
                    hideCarPopup(null);
            }
        } catch (Exception e) {
            Logger.error("***", e.getMessage());
        }
    }

    /**
     * Stations are searched when there is no client information or its charging-stations domain is
     * non-empty. The search centres on the selected vehicle's last reported coordinates and is
     * skipped when no vehicle is selected. ChargingStationReceiver handles the reply.
     */
    public void fetchChargingStationsNearVehicle() {
        ClientInformation info = rentalSession.loadContextApp().getClientInformation();

        if (info == null || (info.getChargingStationsDomain() != null && info.getChargingStationsDomain().length() > 0)) {
            ChargingStationReceiver receiver = new ChargingStationReceiver();
            PendingIntent intent = receiver.createPendingIntent(getActivity());
            if(rentalSession.getVehicle() != null){
                chargingStationsService.findChargingStations(rentalSession.getVehicle().getCurrentVehicleStatus().getLatitude(),
                        rentalSession.getVehicle().getCurrentVehicleStatus().getLongitude(), intent);
            }
        }
    }

    /**
     * onLocation calls this on the first location fix, unless the screen was opened from an active
     * booking.
     */
    public void fetchChargingStationsNearUser() {

        ClientInformation info = rentalSession.loadContextApp().getClientInformation();

        if (info == null || (info.getChargingStationsDomain() != null && info.getChargingStationsDomain().length() > 0)) {
            ChargingStationReceiver receiver = new ChargingStationReceiver();
            PendingIntent intent = receiver.createPendingIntent(getActivity());

            // This uses the same condition as fetchChargingStationsNearVehicle, but the search centres on the
            // coordinates from locationTracker.getLastLatLng().
            chargingStationsService.findChargingStations(locationTracker.getLastLatLng().latitude,
                        locationTracker.getLastLatLng().longitude, intent);
        }
    }

    private void hideLoadingDialog() {
        if (loadingDialog != null)
            loadingDialog.hideDialog();
    }


    /**
     * Replaces the station list with the reply's data, removes the old markers and draws each
     * station into a new marker list.
     */
    public void onChargingStationsReceived(Intent intent) {
        Bundle extras = intent.getExtras();
        chargingStations = (ArrayList<Colonnina>) extras.getSerializable("data");
        if (chargingMarkers.size() != 0) {
            removeMarkers(chargingMarkers);
        }
        chargingMarkers = new ArrayList<com.google.android.gms.maps.model.Marker>();
        for (Colonnina c : chargingStations) {
            addChargingMarker(c);
        }
    }

    /**
     * The state string is passed to the service; every call in this fragment uses AVAILABLE.
     * VehicleListReceiver handles the reply.
     */
    public void fetchVehicles(String state) {
        VehicleListReceiver receiver = new VehicleListReceiver();
        PendingIntent intent = receiver.createPendingIntent(getActivity());
        vehicleService.fetchAvailableVehicles(intent, state);
    }

    public void fetchParkingLots() {
        ParkingLotReceiver receiver = new ParkingLotReceiver();
        PendingIntent intent = receiver.createPendingIntent(getActivity());
        vehicleService.fetchParkingLots(intent);
    }

    /**
     * Clears the cluster only when vehicles were loaded.
     */
    private void clearVehicleMarkers() {
        if (vehicles.size() != 0) {
            clearClusters(vehicles);
        }
    }

    private void clearChargingMarkers() {
        if (chargingMarkers.size() != 0) {
            removeMarkers(chargingMarkers);
        }
    }

    /**
     * Rebuilds the vehicle layer from a reply. It clears the cluster items, replaces the list,
     * clears any route and drops the selected vehicle.
     */
    private void onVehiclesReceived(Intent intent) {
        clearClusters(vehicles);
        Bundle extras = intent.getExtras();
        vehicles = (ArrayList<Veicolo>) extras.getSerializable("data");
        if (routeOverlay != null) {
            routeOverlay.clearRoute();
        }
        vehicleMarkers = new ArrayList<com.google.android.gms.maps.model.Marker>();
        rentalSession.setVehicle(null);

        // While a rental is in PRE_PICKUP, only the booked vehicle is drawn. Its plate must equal
        // the booking code ignoring case, for example plate AB123CD and code ab123cd. That vehicle
        // is marked booked, selected, added and zoomed to.
        if (rentalSession.getRentalId() > 0 && rentalSession.getRentalState().equals(
                AppStateManager.RentalState.PRE_PICKUP)) {
            for (Veicolo v : vehicles) {
                if (rentalSession.getRentalState().equals(
                        AppStateManager.RentalState.PRE_PICKUP)) {
                    if (v.getPlate().equalsIgnoreCase(rentalSession.getBookingCode())) {
                        v.setPrenotata(true);
                        rentalSession.setVehicle(v);
                        addVehicleMarker(v);
                        markerStrategy.zoomToLocation(googleMap, toLocation(v), 10);
                    }
                }
            }
        } else {
            // Otherwise every vehicle is drawn. In PRE_PICKUP without a rental id, a plate that
            // matches the booking code is still marked booked and selected.
            for (Veicolo v : vehicles) {
                if (rentalSession.getRentalState().equals(
                        AppStateManager.RentalState.PRE_PICKUP)) {
                    if (v.getPlate().equalsIgnoreCase(rentalSession.getBookingCode())) {
                        v.setPrenotata(true);
                        rentalSession.setVehicle(v);
                    }
                }
                if (rentalSession != null) {
                    addVehicleMarker(v);
                }
            }
        }
    }

    /**
     * Whatever list is passed, all items leave the cluster manager, and cluster() runs so their
     * icons disappear. Before the map is ready, it does nothing.
     */
    private void clearClusters(ArrayList<Veicolo> items) {
        if (clusterManager != null)
            clusterManager.clearItems();
        if (clusterManager != null) {
            clusterManager.cluster();
        }
    }

    /**
     * Removes each marker from the map. The list keeps its entries, so callers such as
     * onChargingStationsReceived assign a new list afterwards.
     */
    private void removeMarkers(ArrayList<com.google.android.gms.maps.model.Marker> markers) {
        for (com.google.android.gms.maps.model.Marker m : markers) {
            m.remove();
        }
    }

    private void removePolygons(ArrayList<com.google.android.gms.maps.model.Polygon> polygons) {
        for (com.google.android.gms.maps.model.Polygon p : polygons) {
            p.remove();
        }
    }

    // pre pickup timer

    private void startPrePickupTimer(String bookingStart) {
        // The state is fetched first so the session holds the current server time when the
        // countdown is computed.
        settingsService = SettingsService.getInstance(getActivity());
        // A new receiver is created on each start. Its reply is handled in PrePickupTimerReceiver,
        // which computes the countdown.
        prePickupReceiver = new PrePickupTimerReceiver();
        PendingIntent intent = prePickupReceiver.createPendingIntent(getActivity());
        // bookingStart holds the booking start string that PrePickupTimerReceiver reads.
        this.bookingStart = bookingStart;
        settingsService.fetchState(intent);
    }

    /**
     * Replaces any running timer with a new one that ticks every 1000 ms, starting immediately.
     * Each tick shows the whole minutes left, truncated: 125000 ms shows 2m, and zero or less
     * shows 0m.
     */
    private void startCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        countdownTimer = new Timer();

        final TimerTask countdownTask = new TimerTask() {

            @Override
            public void run() {

                final String minutes;
                if (remainingMillis > 0) {
                    minutes = String.format("%dm", TimeUnit.MILLISECONDS.toMinutes(
                            remainingMillis));
                } else {
                    minutes = "0m";
                }
                // The tick runs on the Timer's background thread, so the text update is posted to
                // the main looper, where views may be changed.
                new Handler(Looper.getMainLooper())
                        .post(new Runnable() {
                            @Override
                            public void run() {
                                setCountdownText(minutes);
                            }
                        });

                // The decrement comes after the post, so the first tick shows the starting value.
                remainingMillis = remainingMillis - 1000;
            }
        };
        countdownTimer.scheduleAtFixedRate(countdownTask, 0, 1000);
    }

    private void setCountdownText(String minutes) {
        remainingValue.setText(minutes);
    }

    // dialogs

    private void showErrorDialog(String message) {
        // A null or empty message falls back to the generic booking error text. Closing the dialog
        // hides the popup and refreshes the rental state. Once the map exists, it also zooms to
        // the user's last location.
        StyledAlertBuilder builder = new StyledAlertBuilder(getActivity());
        Resources res = getResources();

        String msg = message != null && message.length() > 0 ? message
                : res.getString(R.string.errore_ricerca_prenotazione);
        hideLoadingDialog();
        builder.setTitle(res.getString(R.string.alert_error_title));
        builder.setMessage(msg);
        builder.setButtonIcons(R.drawable.check, -1, -1);
        builder.setWideButtons(true);
        builder.setPositiveButton(res.getString(R.string.button_close),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        hideCarPopup(null);
                        refreshRentalStatus();
                        if (googleMap != null) {
                            markerStrategy.zoomToLocation(googleMap, locationTracker.getLastLocation(), 10 * 1000);
                        }
                    }
                }).show();
    }

    /**
     * Fetches one vehicle by id. PickupResultReceiver draws it as the booked vehicle.
     */
    public void fetchBookedVehicle(String vehicleId) {

        PickupResultReceiver receiver = new PickupResultReceiver();
        PendingIntent intent = receiver.createPendingIntent(getActivity());
        vehicleService.fetchVehicle(intent, vehicleId);
    }

    /**
     * Fills the booking popup for the chosen vehicle, showing a dash for missing values. Finally
     * the plate becomes the session's reservation code, and the buttons follow the vehicle's
     * booked flag.
     */
    private void showVehicleDetails(Veicolo vehicle) {
        if (vehicle != null) {
            Resources res = getActivity().getResources();
            showCarPopup();


            if (vehicle.getVehicleModel().getName() != null)
                vehicleNameView.setText(vehicle.getVehicleModel().getName());
            else
                vehicleNameView.setText(" - ");
            Geocoder geocoder = new Geocoder(rentalSession.getContext());
            StringBuilder address = new StringBuilder();
            // The address starts as the parking lot's address and is replaced by the
            // reverse-geocoded street when one is found. The house number is appended only
            // together with a street; for example, Via Roma plus 12 gives Via Roma 12. If the
            // geocoder throws an IOException, the parking-lot address is kept.
            address.append(vehicle.getCurrentParkingLot().getAddress());
            try {
                List<Address> addresses = geocoder.getFromLocation(
                        vehicle.getCurrentVehicleStatus().getLatitude(),
                        vehicle.getCurrentVehicleStatus().getLongitude(), 1);

                if (addresses != null && !addresses.isEmpty()) {
                    Address firstAddress = addresses.get(0);
                    if (firstAddress != null) {
                        if (firstAddress.getThoroughfare() != null && firstAddress
                                .getThoroughfare().length() > 0) {
                            address.setLength(0);
                            address.append(firstAddress.getThoroughfare());
                        }

                        if (firstAddress.getThoroughfare() != null && firstAddress
                                .getSubThoroughfare() != null && firstAddress
                                .getThoroughfare().length() > 0 && firstAddress
                                .getSubThoroughfare().length() > 0) {
                            address.append(" " + firstAddress.getSubThoroughfare());
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (address.toString().length() > 0)
                addressView.setText(address.toString());
            else
                addressView.setText(" - ");

            // A negative fuel level shows a dash with the percent sign.
            if (vehicle.getCurrentVehicleStatus().getFuelLevel() >= 0)
                fuelValueView.setText(vehicle.getCurrentVehicleStatus().getFuelLevel() + "%");
            else
                fuelValueView.setText(" - " + "%");

            if (vehicle.getVehicleModel().getFuelSupply().equalsIgnoreCase("GASOLINE")) {
                fuelLabelView.setText(res.getString(R.string.map_stato_carburante));
                int fuelLevel = (int) vehicle.getCurrentVehicleStatus().getFuelLevel();
                if (fuelLevel > 75) {
                    fuelImageView.setImageResource(R.drawable.stato_carburante);
                } else if (fuelLevel > 50) {
                    fuelImageView.setImageResource(R.drawable.stato_carburante);
                } else if (fuelLevel > 25) {
                    fuelImageView.setImageResource(R.drawable.stato_carburante);
                } else {
                    fuelImageView.setImageResource(R.drawable.stato_carburante);
                }
            } else {
                // For any fuel supply other than GASOLINE, the battery icon follows the level
                // converted to int. Above 75 uses battery_gray_4, above 50 gray_3, above 25
                // gray_2, and anything else gray_1. For example, 60 picks battery_gray_3, and
                // exactly 75 also picks gray_3.
                fuelLabelView.setText(res.getString(R.string.map_stato_elettrico));
                int fuelLevel = (int) vehicle.getCurrentVehicleStatus().getFuelLevel();
                if (fuelLevel > 75) {
                    fuelImageView.setImageResource(R.drawable.battery_gray_4);
                } else if (fuelLevel > 50) {
                    fuelImageView.setImageResource(R.drawable.battery_gray_3);
                } else if (fuelLevel > 25) {
                    fuelImageView.setImageResource(R.drawable.battery_gray_2);
                } else {
                    fuelImageView.setImageResource(R.drawable.battery_gray_1);
                }
            }
            if (vehicle.getCurrentVehicleStatus().getRangeKm() >= 0) {
                rangeView.setText(vehicle.getCurrentVehicleStatus().getRangeKm() + " Km");
            } else {
                rangeView.setText(" - " + " Km");
            }
            // addVehicleMarker sets the seat count on the vehicle. A count of 0 or less shows a
            // dash.
            if (vehicle.getNumeroPosti() > 0)
                seatsView.setText("" + vehicle.getNumeroPosti());
            else
                seatsView.setText(" - ");

            if (vehicle.getPlate() != null)
                plateView.setText(vehicle.getPlate());
            else
                plateView.setText(" - ");
            //add bookingCode
            rentalSession.setReservationCode(vehicle.getPlate());
            updateBookingButtons(vehicle.isPrenotata());
        }
    }

    /**
     * For a booked vehicle, the route link, cancel button and countdown show, and the booking
     * button hides; otherwise the reverse happens. routeLink's visibility therefore tells other
     * methods whether the popup shows a booking.
     */
    private void updateBookingButtons(boolean prepickup) {
        if (prepickup) {
            routeLink.setVisibility(View.VISIBLE);
            confirmBookingButton.setVisibility(View.GONE);
            cancelBlankButton.setVisibility(View.VISIBLE);
            remainingValue.setVisibility(View.VISIBLE);
            remainingLabel.setVisibility(View.VISIBLE);
        } else {
            routeLink.setVisibility(View.INVISIBLE);
            confirmBookingButton.setVisibility(View.VISIBLE);
            cancelBlankButton.setVisibility(View.GONE);
            remainingValue.setVisibility(View.INVISIBLE);
            remainingLabel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Opens the rental panel and zooms to the selected vehicle, which must be set.
     */
    private void showActiveRental() {
        showRentalPopup();
        markerStrategy.zoomToLocation(googleMap, toLocation(rentalSession.getVehicle()), 10);
    }

    /**
     * Asks before cancelling. On confirm, a DeleteBookingTask runs for the current rental id and
     * booking code, and RentalEndReceiver handles the reply.
     */
    private void confirmCancelBooking() {
        Resources res = getActivity().getResources();
        StyledAlertBuilder builder = new StyledAlertBuilder(getActivity());
        builder.setTitle(res.getString(R.string.alert_confirm_cancel_booking));
        builder.setMessage(res.getString(R.string.alert_confirm_txt_cancel_booking));
        builder.setPositiveButton(res.getString(R.string.button_confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hideCarPopup(null);
                        RentalEndReceiver cancelReceiver = new RentalEndReceiver();
                        DeleteBookingTask del = new DeleteBookingTask(
                                cancelReceiver.createPendingIntent(getActivity()),
                                getActivity(),
                                rentalSession.getRentalId(),
                                rentalSession.getBookingCode());
                        loadingDialog.showLoading();
                        AnalyticsUtil.getInstance().trackScreen("PR2");
                        del.doExecute();
                    }
                }).setNegativeButton(res.getString(R.string.button_annulla_booking),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Builds a Location with an empty provider name from the vehicle's coordinates and reported
     * accuracy. A null vehicle throws.
     */
    public Location toLocation(Veicolo v) {
        Location location = new Location("");
        location.setLatitude(v.getLatLng().latitude);
        location.setLongitude(v.getLatLng().longitude);
        location.setAccuracy((float) v.getCurrentVehicleStatus().getAccuracy());
        return location;
    }

    /**
     * Returns true only when the session is free (LIBERO), after finishing the activity. In
     * pickup, it switches to the pickup strategy. In pre-pickup with a vehicle, it prepares the
     * booking strategy, shows the settings button and marks the deposit.
     */
    public boolean handleBookingDetails(BookingDetails details) {
        boolean result = false;
        this.bookedVehicle = details.getVehicle();
        this.bookedDeposit = details.getDeposit();
        if (rentalSession.isPickup()) {
            Logger.error("*******", "incorso " + bookedVehicle + " " + bookedDeposit);
            switchToPickupStrategy();
        } else if (rentalSession.isPrePickup() && details.getVehicle() != null) {
            prepareBookingStrategy();
            settingsButton.setVisibility(View.VISIBLE);
            Logger.error("*******", "refresBooking " + bookedVehicle + " " + bookedDeposit);
            addDepositMarker(details.getDeposit());

        } else if (rentalSession.isLibero()) {
            getActivity().finish();
            result = true;
        }
        return result;
    }

    /**
     * Forgets the recorded strategy state and releases the insolvency receiver that onStart
     * registered.
     */
    @Override
    public void onStop() {
        super.onStop();
        rentalState = null;
        unregisterInsolvencyReceiver();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Stops the route overlay before the view and map go away.
     */
    @Override
    public void onDestroyView() {
        if (routeOverlay != null) {
            routeOverlay.stop();
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            default:
        }
    }

    /**
     * Opens the account, FAQ, road assistance or quick tour screen; every item except road
     * assistance also sends an analytics event. Logout calls AuthService.logout and starts the
     * splash screen in a new task that clears the old one, so Back cannot return here. Every item,
     * known or not, is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_account:
                Intent account = new Intent(getActivity(), AccountActivity.class);
                startActivity(account);
                AnalyticsUtil.getInstance().trackEventWithoutValue("M", "A1");
                break;
            case R.id.action_faq:
                Intent faq = new Intent(getActivity(), FaqActivity.class);
                startActivity(faq);
                AnalyticsUtil.getInstance().trackEventWithoutValue("M", "F1");
                break;
            case R.id.action_logout:
                AuthService auth = AuthService.getInstance(getActivity());
                auth.logout();

                Intent logout = new Intent(getActivity(), SplashActivity.class);
                logout.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(logout);
                AnalyticsUtil.getInstance().trackEventWithoutValue("M", "L1");
                break;
            case R.id.action_sos:
                Intent sos = new Intent(getActivity(), RoadAssistanceActivity.class);
                startActivity(sos);
                break;
            case R.id.action_tour:
                Intent intent = new Intent(getActivity(), QuickTourActivity.class);
                startActivity(intent);
                AnalyticsUtil.getInstance().trackEventWithoutValue("M", "T1");
                break;
        }
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_map_menu, menu);
        optionsMenu = menu;
        configureMenu(menu);
    }

    /**
     * Menu adjustments are delegated to the current marker strategy, which changes with the rental
     * state.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (markerStrategy != null)
            markerStrategy.configureMenu(menu);
    }

    private void configureMenu(Menu menu) {
    }

    /**
     * Requests the map only once. onMapReady stores it and sets up clusters and UI. Only with both
     * location permissions does it hand the map to the tracker and create the route overlay.
     * Without permission, routeOverlay stays null and the route link shows an error.
     */
    private void initMap() {
        if (googleMap == null) {
            mapFragment.getMapAsync(new com.google.android.gms.maps.OnMapReadyCallback() {
                @Override
                public void onMapReady(com.google.android.gms.maps.GoogleMap map) {
                    googleMap = map;
                    if (googleMap != null) {
                        setupMap();
                    }
                    if (googleMap != null) {
                        if (PermissionChecker.checkPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && PermissionChecker.checkPermission(getActivity(),
                                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            locationTracker.setMap(googleMap);
                            routeOverlay = new RouteDrawer(
                                    googleMap, getActivity().getApplicationContext(), getResources().getColor(R.color.green_text));
                        }
                    }
                }
            });
        }
    }


    /**
     * Disables the zoom controls and compass, keeps the my-location button and builds the
     * clusters. It zooms to the user only when permissions allow and a marker strategy already
     * exists.
     */
    private void setupMap() {
        com.google.android.gms.maps.GoogleMap map = googleMap;
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setCompassEnabled(false);
        setupClusters();
        if (PermissionChecker.checkPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && PermissionChecker.checkPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && markerStrategy != null)
            markerStrategy.zoomToLocation(googleMap, locationTracker.getLastLocation(), 1000);

    }

    /**
     * Builds the cluster manager with a MarkerManager whose click handler sorts taps. The user
     * marker is consumed, vehicle and unknown markers go to the default handling, and station
     * markers get a title and snippet before their info window opens.
     */
    private void setupClusters() {
        final Resources resources = getActivity().getResources();
        this.clusterManager = new com.google.maps.android.clustering.ClusterManager<Veicolo>(getActivity(), googleMap,
                new com.google.maps.android.MarkerManager(googleMap) {

                    @Override
                    public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker)//don't block markerclick touches
                    {
                        if (marker.equals(CarMapFragment.this.getUserLocationMarker().getMarker())) {
                            // don't clear info window when clicking on user marker
                            return true;
                        } else if (vehicleMarkers.contains(marker)) {
                            return super.onMarkerClick(marker);
                        } else if (chargingMarkers.contains(marker)) {
                            // marker.getTitle() is compared, ignoring case, with station ids.
                            // addChargingMarker puts each station's id into its marker options.
                            String s = marker.getTitle();
                            for (Colonnina c : chargingStations) {
                                if (c.getId().equalsIgnoreCase(s)) {
                                    // The title becomes the operator when one is present, and the
                                    // generic balloon title otherwise.
                                    if (c.getGestore() != null)
                                        marker.setTitle(c.getGestore());
                                    else
                                        marker.setTitle(
                                                CarMapFragment.this.getActivity().getResources()
                                                        .getString(
                                                                R.string.balloon_title));

                                    // The snippet holds the address, a blank line, then the free
                                    // and total plug counts on one line, separated by a run of
                                    // spaces.
                                    marker.setSnippet(c.getAddress() + "\n\n" + resources
                                            .getString(R.string.map_avaiable_plugs) + " " + c
                                            .getPreseLibere() + "                                     " + resources
                                            .getString(R.string.map_total_plugs) + " " + c
                                            .getPreseTotali());
                                }
                            }
                            marker.showInfoWindow();
                            // Station clicks end here with true after marker.showInfoWindow(), so
                            // the default handling in super.onMarkerClick is skipped for them.
                            return true;

                        } else {
                            return super.onMarkerClick(marker);
                        }
                    }
                });
        // Camera changes come to this fragment, which keeps the zoom at minZoom or above and hands
        // the position on to the cluster manager.
        googleMap.setOnCameraChangeListener((com.google.android.gms.maps.GoogleMap.OnCameraChangeListener) this);
        // Every marker click goes to the cluster manager, which passes it to the MarkerManager
        // above. Cluster and item clicks come back to this fragment.
        googleMap.setOnMarkerClickListener((com.google.android.gms.maps.GoogleMap.OnMarkerClickListener) this.clusterManager);
        clusterManager.setOnClusterClickListener((com.google.maps.android.clustering.ClusterManager.OnClusterClickListener<Veicolo>) this);
        clusterManager.setOnClusterItemClickListener((com.google.maps.android.clustering.ClusterManager.OnClusterItemClickListener<Veicolo>) this);
        // VehicleClusterRenderer draws both the single items and the groups.
        VehicleClusterRenderer iconRenderer = new VehicleClusterRenderer(getActivity(), googleMap, clusterManager);
        clusterManager.setRenderer(iconRenderer);

        // getInfoWindow returns null, so the default frame is kept and only its contents come from
        // here. The contents are a vertical layout with a bold black centred title over a grey
        // snippet, each 900 pixels wide.
        googleMap.setInfoWindowAdapter(new com.google.android.gms.maps.GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoContents(com.google.android.gms.maps.model.Marker marker) {
                LinearLayout info = new LinearLayout(getActivity());
                info.setOrientation(LinearLayout.VERTICAL);

                TextView title = new TextView(getActivity());
                title.setGravity(Gravity.CENTER_HORIZONTAL);
                title.setTextColor(Color.BLACK);
                title.setTypeface(null, Typeface.BOLD);
                title.setText(marker.getTitle());

                TextView snippet = new TextView(getActivity());
                snippet.setTextColor(Color.GRAY);
                snippet.setText(marker.getSnippet());

                title.setLayoutParams(new LinearLayout.LayoutParams(900, LinearLayout.LayoutParams.WRAP_CONTENT));
                snippet.setLayoutParams(new LinearLayout.LayoutParams(900, LinearLayout.LayoutParams.WRAP_CONTENT));

                info.addView(title);
                info.addView(snippet);

                return info;
            }

            @Override
            public View getInfoWindow(com.google.android.gms.maps.model.Marker marker) {
                return null;
            }
        });
    }

    /**
     * Frames the strategy's bounds plus any search marker. When nothing was included, build()
     * throws, and the catch centres on the last location if it is known. Valid bounds animate with
     * 60 sp of padding converted to pixels. Invalid bounds move the camera to their centre only in
     * pre-pickup or pickup.
     */
    private void fitMapBounds() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        LatLngBounds bounds = markerStrategy.getBounds();
        if (bounds != null) {
            builder.include(bounds.northeast);
            builder.include(bounds.southwest);
        }

        if (searchMarker != null) {
            builder.include(searchMarker.getPosition());
        }
        try {
            LatLngBounds data = builder.build();
            Logger.debug("CarSharing", data.northeast.toString() + " " + data.southwest
                    .toString());
            if (MapBoundsUtils.isValid(data)) {
                int padding = (int) TypedValue
                        .applyDimension(TypedValue.COMPLEX_UNIT_SP, 60, getActivity().getResources()
                                .getDisplayMetrics());
                googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(data, padding));

            } else {
                if (rentalSession.isPrePickup() || rentalSession.isPickup()) {
                    googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(builder.build().getCenter()));

                }
            }
        } catch (Exception e) {
            if (locationTracker.getLastLocation() != null) {
                googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(
                        new LatLng(locationTracker.getLastLocation().getLatitude(),
                                locationTracker.getLastLocation().getLongitude())));
            }
        }
    }

    /**
     * Zooms to the tapped vehicle and selects it in the session. A rented vehicle opens the rental
     * panel, and any other vehicle opens the booking details. Returning true consumes the tap.
     */
    public boolean onVehicleSelected(Veicolo vehicle) {
        markerStrategy.zoomToLocation(googleMap, toLocation(vehicle), 10);
        rentalSession.setVehicle(vehicle);
        if (vehicle.isNoleggiata()) {
            showActiveRental();
        } else {
            showVehicleDetails(vehicle);
        }
        return true;
    }

    /**
     * A tap on a group zooms in toward it instead of selecting a vehicle; for example, a group
     * tapped at zoom 11 animates to zoom 17.
     */
    @Override
    public boolean onClusterClick(com.google.maps.android.clustering.Cluster<Veicolo> cluster) {
        MapBoundsUtils.boundsOf(cluster);
        // The camera moves to the cluster's position at googleMap.getCameraPosition().zoom plus 6.
        // Returning true consumes the click.
        googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(cluster.getPosition(), googleMap.getCameraPosition().zoom + 6f));
        return true;
    }

    /**
     * Queries the content provider behind the uri. When a first row exists, it replaces the search
     * marker with one built from that row.
     */
    public void loadFromUri(Uri uri) {
        ContentProviderClient client = getActivity().getContentResolver()
                .acquireContentProviderClient(uri);

        Cursor cursor = client.getLocalContentProvider().query(uri, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                clearSearchMarker();
                addSearchMarker(cursor);
            }
        }
    }

    private void clearSearchMarker() {
        if (searchMarker != null) searchMarker.remove();
        searchMarker = null;
    }

    /**
     * Reads the LAT, LNG and TEXT columns from the cursor's current row and adds a default marker
     * tinted with hue 240, which is blue. It then reframes the camera to include the marker.
     */
    private void addSearchMarker(Cursor cursor) {
        com.google.android.gms.maps.model.MarkerOptions opts = new com.google.android.gms.maps.model.MarkerOptions().position(
                new LatLng(cursor.getDouble(cursor.getColumnIndex("LAT")),
                        cursor.getDouble(cursor.getColumnIndex("LNG")))).title(
                cursor.getString(cursor.getColumnIndex("TEXT"))).icon(
                com.google.android.gms.maps.model.BitmapDescriptorFactory.defaultMarker(240.0F));
        searchMarker = googleMap.addMarker(opts);
        fitMapBounds();
    }

    /**
     * A station is red when at most one plug is free out of more than two, or when none is free;
     * otherwise it is green. For example, 1 free of 4 is red, 1 free of 2 is green, and 0 of 2 is
     * red. Plug counts are parsed with Integer.parseInt, so non-numeric values throw.
     */
    private void addChargingMarker(Colonnina c) {
        int icon;
        if ((Integer.parseInt(c.getPreseLibere()) <= 1 &&
                Integer.parseInt(c.getPreseTotali()) > 2) ||
                (Integer.parseInt(c.getPreseLibere()) < 1)) {
            icon = R.drawable.colonnina_red;
        } else {
            icon = R.drawable.colonnina_green;

        }

        com.google.android.gms.maps.model.MarkerOptions opts = new com.google.android.gms.maps.model.MarkerOptions()
                .position(new LatLng(c.getLat(), c.getLon()))
                .title(c.getId())
                .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(icon));
        // The marker is added and tracked only while the session's isShowColonnine flag is set.
        if (rentalSession.isShowColonnine())
            chargingMarkers.add(googleMap.addMarker(opts));
    }

    /**
     * The deposit marker is stored as searchMarker, so fitMapBounds includes it and
     * clearSearchMarker removes it.
     */
    private void addDepositMarker(Depositi d) {
        com.google.android.gms.maps.model.MarkerOptions opts = new com.google.android.gms.maps.model.MarkerOptions()
                .position(new LatLng(d.getLat(), d.getLng())).title(
                d.getName())
                .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.deposit_test));
        searchMarker = googleMap.addMarker(opts);
    }

    /**
     * Adds a vehicle to the cluster manager. The seat count is copied from the model first because
     * showVehicleDetails reads it later. A booked vehicle also pulls the camera to it.
     */
    private void addVehicleMarker(Veicolo v) {
        int icon;
        Location loc = toLocation(v);
        v.setNumeroPosti((int) v.getVehicleModel().getNumberOfSeats());
        if (v.isPrenotata()) {
            icon = R.drawable.prenotata;
            markerStrategy.zoomToLocation(googleMap, loc, 10);
        } else if (v.isNoleggiata())
            icon = R.drawable.noleggio_attivo;
        else {
            if (v.getVehicleState().equalsIgnoreCase("LOW_CHARGE")) {
                icon = R.drawable.v_low_charge;
            }else{
                icon = R.drawable.disponibile;
            }
        }
        com.google.android.gms.maps.model.MarkerOptions opts = new com.google.android.gms.maps.model.MarkerOptions()
                .position(new LatLng(v.getLatLng().latitude, v.getLatLng().longitude))
                .title(v.getPlate())
                .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(icon));
        // Vehicles reach the cluster manager only while isShowCarOne is set. cluster() is called
        // after each add.
        if (rentalSession.isShowCarOne()) {
            clusterManager.addItem(v);
            clusterManager.cluster();
        }
    }


    /**
     * Draws a parking lot from its GeoJSON shape. One bracket level is cut from the coordinates
     * text, so a Polygon [[[lng,lat],...]] becomes a list of points, and a MultiPolygon
     * [[[[lng,lat],...]]] becomes a list of rings whose points are all added. GeoJSON stores
     * longitude first, so index 1 is latitude. Any parse error is logged and the lot is skipped.
     */
    private void addParkingPolygon(CurrentParkingLot parkingLot) {
        String geoJson = parkingLot.getShape();
        String coordinates;
        try {

            JSONObject jObject = new JSONObject(geoJson);
            String coordinatesText = jObject.getJSONArray("coordinates").toString().substring(1);
            coordinates = coordinatesText.substring(0, coordinatesText.length() - 1);

            com.google.android.gms.maps.model.PolygonOptions polygonOptions = new com.google.android.gms.maps.model.PolygonOptions();

            JSONArray array = new JSONArray(coordinates);
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    if (geoJson.toLowerCase().contains("multipolygon")) {
                        JSONArray arr = (JSONArray) array.get(i);
                        for (int j = 0; j < arr.length(); j++) {
                            JSONArray arrJson = (JSONArray) arr.get(j);
                            double lat = arrJson.getDouble(1);
                            double lng = arrJson.getDouble(0);
                            polygonOptions.add(new LatLng(lat, lng));
                        }
                    } else {
                        JSONArray arrJson = (JSONArray) array.get(i);
                        double lat = arrJson.getDouble(1);
                        double lng = arrJson.getDouble(0);
                        polygonOptions.add(new LatLng(lat, lng));
                    }
                }
            }
            // Outline and fill colours come from resources, and the outline is one pixel wide.
            polygonOptions.strokeColor(getActivity().getResources().getColor(R.color.main_color));
            polygonOptions.strokeWidth(1.0f);
            polygonOptions.fillColor(getActivity().getResources()
                    .getColor(R.color.main_color_pressed_alpha));
            lotPolygons.add(googleMap.addPolygon(polygonOptions));
        } catch (Exception e) {
            Logger.error("CarSharing", e.getMessage());
        }
    }

    /**
     * Unless PRE_PICKUP is already recorded, it picks the fleet renderer when no booked vehicle is
     * known, and in that case also installs a new DefaultRouteCalculator.
     */
    public void prepareBookingStrategy() {
        if(rentalState == null || !rentalState.equals(
                AppStateManager.RentalState.PRE_PICKUP)) {
            if (bookedVehicle == null) {
                markerStrategy = new FleetMapRenderer(getActivity(), getUserLocationMarker());
            }
            routeStrategy = new DefaultRouteCalculator();
        }

    }

    public void switchToPickupStrategy() {

        // A fleet renderer is chosen only when a state other than PICKUP is already recorded. A
        // null state (as after onStop() clears it) or PICKUP itself gets the GoogleMapRenderer. On
        // every path the recorded state becomes PICKUP.
        if(rentalState != null && !rentalState.equals(
                AppStateManager.RentalState.PICKUP)) {
            markerStrategy = new FleetMapRenderer(getActivity(), getUserLocationMarker());
            Logger.error("*******", "else");
            routeStrategy = new DefaultRouteCalculator();
        }else {
            markerStrategy = new GoogleMapRenderer(getActivity(), rentalSession, getUserLocationMarker());
            routeStrategy = new DefaultRouteCalculator();
        }
        rentalState = AppStateManager.RentalState.PICKUP;
    }

    /**
     * Fixes may arrive off the UI thread, so showing the position is posted to it. The first fix
     * with permissions also zooms to the user and, unless the screen was opened from an active
     * booking, searches for stations nearby.
     */
    @Override
    public void onLocation(Location location) {
        if (PermissionChecker.checkPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && PermissionChecker.checkPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        markerStrategy.showPosition(googleMap, location);
                    }
                });
            } catch (Exception e) {
                Logger.error("***", e.getMessage());
            }
            if (!locationFixed) {
                markerStrategy.zoomToLocation(googleMap, locationTracker.getLastLocation(), 1000 * 10);
                locationFixed = true;
                if (!fromActiveBooking) {
                    fetchChargingStationsNearUser();
                }
            }
        }
    }

    @Override
    public void onError(String msg) {
    }

    /**
     * Lazily creates one marker, shared by every renderer and by the click handler in
     * setupClusters.
     */
    private UserLocationMarker getUserLocationMarker() {
        if (userLocationMarker == null) {
            userLocationMarker = new UserLocationMarker();
        }
        return userLocationMarker;
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException; it is
     * caught and logged here.
     */
    private void unregisterInsolvencyReceiver() {
        try {
            getActivity().unregisterReceiver(insolvencyReceiver);
        } catch (Exception e) {
            Logger.error("***", e.getMessage());
        }
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        // Nothing is done while the latitude and longitude of googleMap.getCameraPosition().target
        // are both 0.
        if (googleMap.getCameraPosition().target.latitude != 0 || googleMap.getCameraPosition().target.longitude != 0) {
            // If position.zoom is below minZoom (from R.integer.mapMinZoom), the camera goes back to
            // minZoom. Only otherwise is the position handed to the cluster manager.
            if (position.zoom < minZoom) {
                // For example, with minZoom 10, pinching out to zoom 8 animates back to zoom 10 at
                // the same target.
                googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(
                        googleMap.getCameraPosition().target, minZoom));
            } else {
                if (clusterManager != null) {
                    clusterManager.onCameraChange(position);
                }
            }
        }
    }

    //receivers

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Listener callback that closes the popup, but only when both location permissions are
     * granted.
     */
    @Override
    public void onFinished() {
        if (PermissionChecker.checkPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && PermissionChecker.checkPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            hideCarPopup(null);
        }
    }

    public void setLastLocation(Location lastLocation) {
        this.lastLocation = lastLocation;
        Logger.error("UPDATED 2", "Location = " + lastLocation);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Fetches past-due bill notifications when pastDue is true, and the other kind otherwise. The
     * service is stored so the OK button in showNotification marks the notice read through the
     * same instance.
     */
    public void fetchBillNotifications(boolean pastDue) {
        NotificationListReceiver receiver = new NotificationListReceiver();
        PendingIntent intent = receiver.createPendingIntent(getActivity());
        notificationService = new NotificationService(getActivity());
        notificationService.fetchBillNotifications(intent, pastDue);
    }

    /**
     * Shows the notification at index. When index is past the end, it resets notificationId to 0
     * and stops the chain. Parameters named INVOICE_NUMBER, INVOICE_AMOUNT and INVOICE_DUE_DATE
     * are collected, matched ignoring case.
     */
    private void showNotification(int index) {
        int pastDue = 0;
        String number = "";
        String amount = "";
        String dateDue = "";
        if (index < notifications.size()) {
            NotificationItem notification = notifications.get(index);
            for (NotificationParams params : notification.getParams()) {
                if (params.getName().equalsIgnoreCase("INVOICE_NUMBER")) {
                    number = params.getValue();
                } else if (params.getName().equalsIgnoreCase("INVOICE_AMOUNT")) {
                    amount = params.getValue();
                } else if (params.getName().equalsIgnoreCase("INVOICE_DUE_DATE")) {
                    dateDue = params.getValue();
                }
            }
            this.notificationId = notification.getIdNotification();
            // A PAST_DUE_BILL type builds the bill message; any other type shows the insolvency
            // message.
            pastDue = notification.getType().equalsIgnoreCase("PAST_DUE_BILL") ? 1 : 0;

            String message;
            StyledAlertBuilder builder = new StyledAlertBuilder(getActivity());
            Resources res = getActivity().getResources();
            String title = "";
            if (pastDue != 0) {
                title = res.getString(R.string.alert_past_due_title_notification);
                // only a bill carries a due date to parse; an insolvency notice may have no params
                org.joda.time.DateTime date = org.joda.time.format.ISODateTimeFormat.dateTimeParser().parseDateTime(dateDue);
                // The due date is shown as day/month/year without zero padding.
                String formattedDueDate = date.getDayOfMonth() + "/" + date
                        .getMonthOfYear() + "/" + date
                        .getYear();
                // the amount arrives as text, so it is parsed before formatting
                String formattedAmount;
                try {
                    // Uses two decimals in the default locale, so 12.5 becomes 12.50 where the
                    // decimal mark is a dot. Text that is not a number is shown unchanged.
                    formattedAmount = String.format("%.2f", Double.parseDouble(amount));
                } catch (NumberFormatException e) {
                    formattedAmount = amount;
                }
                message = res.getString(R.string.alert_text_notification_one) + " " + number +
                        res.getString(R.string.alert_text_notification_two) + " " + formattedAmount +
                        res.getString(R.string.alert_text_notification_three) + " " + formattedDueDate +
                        res.getString(R.string.alert_text_notification_past_due);
            } else {
                title = res.getString(R.string.alert_insolvent_title_notification);
                message = res.getString(R.string.alert_text_notification_insolvent_message);
            }

            builder.setTitle(title);
            builder.setMessage(message);
            builder.setButtonIcons(R.drawable.check, -1, -1);
            builder.setWideButtons(true);
            // OK marks the notice read, and NotificationCounterReceiver then moves to the next
            // one.
            builder.setPositiveButton(res.getString(R.string.button_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            NotificationCounterReceiver receiver = new NotificationCounterReceiver();
                            PendingIntent intent = receiver.createPendingIntent(getActivity());
                            notificationService.markNotificationRead(intent, notificationId);
                        }
                    }).show();
        } else {
            this.notificationId = 0;
        }
    }

    /**
     * Below Android M, it returns true without asking. From M on, it requests whichever of fine
     * and coarse location are missing, with request code 5, and returns false. It returns true
     * only when both are granted.
     */
    public boolean checkLocationPermissions() {
        List<String> pendingPermissions = new ArrayList<String>();
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        int fineLocation = PermissionChecker.checkPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocation = PermissionChecker.checkPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
        if (currentapiVersion >= android.os.Build.VERSION_CODES.M) {
            if (fineLocation != PackageManager.PERMISSION_GRANTED) {
                pendingPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (coarseLocation != PackageManager.PERMISSION_GRANTED) {
                pendingPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (!pendingPermissions.isEmpty()) {
                PermissionCompat.requestPermissionsCompat(getActivity(),
                        pendingPermissions.toArray(new String[pendingPermissions.size()]),
                        5);
                return false;
            }
        }
        return true;
    }

    /**
     * Handles request code 5 from checkLocationPermissions. Both permissions default to granted
     * and are overwritten by the returned results, so a permission absent from the result counts
     * as granted. An empty result, as when the request is interrupted, does nothing.
     */
    @Override
    public void onPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 5: {
                Map<String, Integer> perms = new HashMap<String, Integer>();

                perms.put(Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        perms.put(permissions[i], grantResults[i]);
                    }
                    // Nothing more happens when both permissions are granted. When one is refused
                    // but the system still allows a rationale, a dialog offers to ask again. When
                    // no rationale is allowed, nothing is shown.
                    if (perms.get(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                            perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    } else if (PermissionCompat.shouldShowRationaleCompat(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) ||
                            PermissionCompat.shouldShowRationaleCompat(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                        showMessageDialog("Sono necessari i permessi per utilizzare l'app"
                                , new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case Dialog.BUTTON_POSITIVE:
                                                checkLocationPermissions();
                                                break;
                                            case Dialog.BUTTON_NEGATIVE:
                                                break;
                                        }
                                    }
                                });
                    }
                }
            }
            break;
            default:
                break;
        }
    }


    /**
     * One listener serves both buttons, and callers tell them apart by the which argument.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", okListener)
                .create()
                .show();
    }

    /**
     * hides the keyboard when the search field loses focus
     */
    private class SearchFocusListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (view.getId() == R.id.search_text && !hasFocus) {
                ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Receives parking lots. It enables refresh again, hides the loading dialog, sets the
     * session's showDepositi flag and redraws every polygon from scratch.
     */
    private class ParkingLotReceiver extends ResponseReceiver {

        @Override
        public void showError(Context context, Intent intent) {
            refreshButton.setEnabled(true);
            hideLoadingDialog();
        }

        @Override
        public void handleResponse(Context context, Intent intent) {
            hideLoadingDialog();
            refreshButton.setEnabled(true);
            CarMapFragment.this.parkingLots = (ArrayList<CurrentParkingLot>) intent.getExtras().getSerializable("data");
            rentalSession.setShowDepositi(true);
            if (lotPolygons.size() != 0) {
                removePolygons(lotPolygons);
            }
            lotPolygons = new ArrayList<com.google.android.gms.maps.model.Polygon>();
            for (CurrentParkingLot p : CarMapFragment.this.parkingLots) {
                addParkingPolygon(p);
            }
        }
    }

    /**
     * Receives the available-vehicle list. On error, the cluster is emptied, so no earlier
     * vehicles stay visible. On success, onVehiclesReceived rebuilds the cluster.
     */
    private class VehicleListReceiver extends ResponseReceiver {

        @Override
        public void showError(Context context, Intent intent) {
            clearClusters(null);
            refreshButton.setEnabled(true);
            hideLoadingDialog();
        }

        @Override
        public void handleResponse(Context context, Intent intent) {

            clearVehicleMarkers();
            hideLoadingDialog();
            refreshButton.setEnabled(true);
            onVehiclesReceived(intent);
        }

    }

    /**
     * Receives charging stations. Both outcomes enable the settings button and hide the loading
     * dialog, and success also replaces the station markers.
     */
    private class ChargingStationReceiver extends ResponseReceiver {

        @Override
        public void showError(Context context, Intent intent) {
            settingsButton.setEnabled(true);
            hideLoadingDialog();
        }

        @Override
        public void handleResponse(Context context, Intent intent) {
            settingsButton.setEnabled(true);
            clearChargingMarkers();
            hideLoadingDialog();
            onChargingStationsReceived(intent);
        }

    }

    /**
     * Receives the current rental and branches on its state string, compared ignoring case with
     * the enum names.
     */
    private class RentalStateReceiver extends ResponseReceiver {

        @Override
        public void handleResponse(Context context, Intent intent) {

            final RentalDetail rentalDetail = (RentalDetail) intent.getExtras().getSerializable(
                    "data");

            // The rental id from the reply is stored first. For every state, the vehicle markers
            // are cleared, pendingRefresh is reset and refresh is enabled.
            final Long id = rentalDetail.getRentalId();
            String state = rentalDetail.getState();
            String pairingCode = rentalDetail.getPlate();
            rentalSession.setRentalId(id);
            final String vehicleId = rentalDetail.getVehicleId();
            clearVehicleMarkers();

            pendingRefresh = false;
            refreshButton.setEnabled(true);

            // PRE_PICKUP: the plate becomes the booking code, the map is emptied and the countdown
            // starts. Only the booked vehicle is fetched, and PickupResultReceiver draws it.
            if (state.equalsIgnoreCase(AppStateManager.RentalState.PRE_PICKUP
                    .toString())) {
                rentalSession
                        .setRentalState(AppStateManager.RentalState.PRE_PICKUP);
                rentalSession.setBookingCode(pairingCode);
                clusterManager.clearItems();
                startPrePickupTimer(rentalDetail.getDateStart());
                fetchBookedVehicle(vehicleId);
                hideLoadingDialog();
            } else if (state.equalsIgnoreCase(AppStateManager.RentalState.PICKUP
                    .toString())) {

                // PICKUP: the countdown stops, the plate becomes the pairing code and stations are
                // shown. The selected vehicle is marked rented, and manual refresh is hidden.
                if (countdownTimer != null) {
                    countdownTimer.cancel();
                    countdownTimer = null;
                }

                rentalSession.setRentalState(AppStateManager.RentalState.PICKUP);
                rentalSession.setPairingCode(pairingCode);
                rentalSession.setShowColonnine(true);
                if (rentalSession.getVehicle() != null)
                    rentalSession.getVehicle().setNoleggiata(true);
                refreshButton.setVisibility(View.GONE);

                // When the screen was opened from an active booking, the renderer gets the vehicle
                // and stations near it are fetched. Only that vehicle is drawn, and the rental
                // panel opens.
                if (fromActiveBooking) {
                    markerStrategy.setVehicle(rentalSession.getVehicle());
                    fetchChargingStationsNearVehicle();
                    clusterManager.clearItems();
                    if (rentalSession.getVehicle() != null) {
                        addVehicleMarker(rentalSession.getVehicle());
                    }
                    showActiveRental();
                } else {
                    hideLoadingDialog();
                }
            } else {
                // Any other state ends the rental locally. The countdown stops and a popup showing
                // the booking closes. The session is reset to LIBERO with no codes, detail or id,
                // and free vehicles are fetched.
                if (countdownTimer != null) {
                    countdownTimer.cancel();
                    countdownTimer = null;
                }
                hideLoadingDialog();

                if (carPopLayout.getVisibility() == View.VISIBLE && routeLink.getVisibility() == View.VISIBLE)
                    hideCarPopup(null);

                rentalSession
                        .setRentalState(AppStateManager.RentalState.LIBERO);
                rentalSession.setBookingCode(null);
                rentalSession.setPairingCode(null);
                rentalSession.setRentalDetail(null);
                rentalSession.setRentalId(null);
                fetchVehicles("AVAILABLE");
            }
        }

        @Override
        public void showError(Context context, Intent intent) {
            hideLoadingDialog();

        }

    }

    /**
     * Receives the booked vehicle. It replaces every cluster item, is marked booked and selected,
     * and stations near it are fetched. The camera moves to it only when this reply is not part of
     * a refresh.
     */
    private class PickupResultReceiver extends ResponseReceiver {

        @Override
        public void showError(Context context, Intent intent) {
            hideLoadingDialog();
        }

        @Override
        public void handleResponse(Context context, Intent intent) {
            hideLoadingDialog();
            clusterManager.clearItems();
            Bundle extras = intent.getExtras();
            Veicolo v = (Veicolo) extras.getSerializable("data");
            v.setPrenotata(true);
            rentalSession.setVehicle(v);
            fetchChargingStationsNearVehicle();
            addVehicleMarker(v);
            if (!pendingRefresh)
                markerStrategy.zoomToLocation(googleMap, toLocation(v), 10);
            pendingRefresh = false;
        }
    }

    /**
     * Receives the reply to the booking request. The session takes the rental id and, for
     * PRE_PICKUP or PICKUP, that state. The vehicle list is emptied, and only the selected vehicle
     * is drawn, as booked. The plate becomes the booking code, the countdown starts and the popup
     * switches to its booked layout.
     */
    private class BookingStatusReceiver extends ResponseReceiver {

        @Override
        public void handleResponse(Context context, Intent intent) {
            Logger.error("PRENOTAZIONE", "StatoNoleggio:");
            Bundle extras = intent.getExtras();
            final RentalDetail detail = (RentalDetail) extras.getSerializable("data");
            Logger.error("CarSharing", "StatoNoleggio: " + detail);
            hideLoadingDialog();
            String state = detail.getState();
            rentalSession.setRentalId(detail.getRentalId());
            Logger.error("CarSharing", "StatoNoleggio: " + state);
            if (state.equalsIgnoreCase(AppStateManager.RentalState.PRE_PICKUP
                    .toString())) {
                rentalSession
                        .setRentalState(AppStateManager.RentalState.PRE_PICKUP);
            } else if (state.equalsIgnoreCase(AppStateManager.RentalState.PICKUP
                    .toString())) {
                rentalSession
                        .setRentalState(AppStateManager.RentalState.PICKUP);
            }
            clearClusters(vehicles);
            vehicles = new ArrayList<Veicolo>();
            if (rentalSession.getVehicle() != null) {
                rentalSession.getVehicle().setPrenotata(true);
                addVehicleMarker(rentalSession.getVehicle());
                rentalSession.setVehicle(rentalSession.getVehicle());
            }
            rentalSession.setBookingCode(detail.getPlate());
            startPrePickupTimer(detail.getDateStart());
            clusterManager.cluster();
            updateBookingButtons(true);
            directPickupButton.setVisibility(View.GONE);

        }

        /**
         * Turns the error message into text using the first listed code it contains, in the order
         * shown. For example, a message containing both NOT_PLUGGED_IN and INSOLVENT_USER gives
         * the plug text. No match leaves an empty message, which showErrorDialog replaces with its
         * default.
         */
        @Override
        public void showError(Context context, Intent intent) {
            Bundle info = intent.getExtras();
            String extra = info.getString(
                    "message");
            String msg = "";
            if (extra != null) {
                if (extra.contains("NOT_PLUGGED_IN")) {
                    msg = context.getString(R.string.dropoff_vehicle_plug);
                } else if (extra.contains("USER_FAR_AWAY_FROM_VEHICLE")) {
                    msg = context.getString(R.string.pickup_error_vehicle_too_far);
                } else if (extra.contains("VEHICLE_NOT_CORRESPONDING")) {
                    msg = context.getString(R.string.pickup_error_message_targa);
                } else if (extra.contains("VEHICLE_NOT_AVAILABLE")) {
                    msg = context.getString(R.string.pickup_error_message);
                } else if (extra.contains("MISSING_PAYMENT_DATA")) {
                    msg = context.getString(R.string.pickup_error_payment);
                } else if (extra.contains("USER_NOT_AUTHORIZED")) {
                    msg = context.getString(R.string.pickup_error_authorization);
                } else if (extra.contains("INSOLVENT_USER")) {
                    msg = context.getString(R.string.alert_text_notification_insolvent_message);
                }
            }
            showErrorDialog(msg);
            hideLoadingDialog();
        }

    }

    /**
     * Receives the reply to a booking cancellation started by confirmCancelBooking.
     */
    private class RentalEndReceiver extends DialogReceiver {

        public RentalEndReceiver() {
        }

        /**
         * Clears any drawn route when the dialog receiver notifies its listener.
         */
        @Override
        public void notifyListener() {
            if (routeOverlay != null) {
                routeOverlay.clearRoute();
            }
        }

        /**
         * Resets the session to a free state with rental id -1 and empty codes. It then stops the
         * countdown, closes the popup, empties the map, fetches available vehicles again and shows
         * direct pickup.
         */
        @Override
        public void handleResponse(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            RentalDetail detail = (RentalDetail) extras.getSerializable("data");
            rentalSession.setRentalId(-1L);
            rentalSession.setBookingCode("");
            rentalSession.setPairingCode("");
            rentalSession
                    .setRentalState(AppStateManager.RentalState.LIBERO);
            rentalSession.setVehicle(null);
            rentalSession.setRentalDetail(null);
            if (countdownTimer != null) {
                countdownTimer.cancel();
                countdownTimer = null;
            }
            hideCarPopup(null);
            clearClusters(vehicles);
            if (routeOverlay != null) {
                routeOverlay.clearRoute();
            }
            fetchVehicles("AVAILABLE");
            directPickupButton.setVisibility(View.VISIBLE);
        }

        /**
         * A failed cancellation only shows a short toast and hides the loading dialog; the session
         * is left unchanged.
         */
        @Override
        public void showError(Context context, Intent intent) {
            Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show();
            hideLoadingDialog();
        }

    }

    /**
     * Receives the notification list and ignores failures. The chain starts at index 0 and shows
     * the first notice, if there is one.
     */
    private class NotificationListReceiver extends ResponseReceiver {

        @Override
        public void showError(Context context, Intent intent) {
        }

        @Override
        public void handleResponse(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            notifications = (ArrayList<NotificationItem>) extras.getSerializable("data");

            notificationIndex = 0;
            notificationId = 0;
            if (notifications.size() > 0) {
                showNotification(notificationIndex);
            }
        }
    }

    private class PrePickupTimerReceiver extends ResponseReceiver {

        public PrePickupTimerReceiver() {
        }

        @Override
        public void handleResponse(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // The state reply updates the session, which provides the server time. The gap between
            // the server time and the booking start is made non-negative and subtracted from the
            // pre-pickup duration, which is converted from minutes to milliseconds. For example, a
            // 15-minute duration and a 5-minute gap leave 600000 ms, shown as 10m. A gap longer
            // than the duration gives a negative value, which the countdown shows as 0m.
            Map response = (Map) extras.getSerializable("data");
            rentalSession.update(response);
            long duration = DateUtils.durationBetween(DateUtils.reformatDate(rentalSession.getServerTime()),
                    DateUtils.reformatDate(bookingStart));
            if (duration <= 0) {
                // set duration positive
                duration *= -1;
            }
            long prePickupDuration = rentalSession.loadContextApp()
                    .getPrePickupDuration() * 60L * 1000L;
            long countdown = prePickupDuration - duration;
            // A timer that is already running is left alone, so a later state response does not
            // restart the countdown.
            if (countdownTimer == null) {
                remainingMillis = countdown;
                startCountdown();
            }
        }
    }

    /**
     * Receives the mark-as-read result. Success and failure both advance the index and show the
     * next notice after 700 ms, so a failed mark does not stop the chain.
     */
    private class NotificationCounterReceiver extends ResponseReceiver {

        @Override
        public void showError(Context context, Intent intent) {
            notificationIndex++;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showNotification(notificationIndex);
                }
            }, 700);
        }

        @Override
        public void handleResponse(Context context, Intent intent) {
            notificationIndex++;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showNotification(notificationIndex);
                }
            }, 700);
        }
    }

    private class RefreshReceiver extends ResponseReceiver {

        public RefreshReceiver() {
        }

        @Override
        public void showError(Context context, Intent intent) {
            super.showError(context, intent);
            // Success and failure of the state call both go on to refresh the rental. A manual
            // refresh therefore still runs when the state call fails.
            pendingRefresh = true;
            refreshRentalStatus();
            refreshButton.setEnabled(true);
        }

        @Override
        public void handleResponse(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            Map response = (Map) extras.getSerializable("data");
            // The state map updates the session before the rental status is refreshed.
            rentalSession.update(response);
            pendingRefresh = true;
            refreshRentalStatus();
            refreshButton.setEnabled(true);
        }
    }
}
