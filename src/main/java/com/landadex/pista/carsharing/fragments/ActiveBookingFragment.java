/*
 * Gets the rental either from the newInstance arguments or from a RentalTask whose answer reaches
 * RentalReceiver. That receiver stores the rental id, state and pairing code in AppStateManager,
 * shows the rental through showRentalDetail and asks VehicleService for the vehicle, whose answer
 * reaches VehicleReceiver. The vehicle field stays null until VehicleReceiver runs, and until then
 * the drop-off and map buttons only show an error dialog. Drop-off passes a location-settings
 * check, an optional charge bonus dialog and a one-shot LocationTracker request before
 * DropoffInfoActivity opens. onResume starts the rental task again on every resume, even when the
 * arguments already held a rental.
 */
package com.landadex.pista.carsharing.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AnalyticsUtil;
import com.landadex.pista.carsharing.AppStateManager;
import com.landadex.pista.carsharing.ChargeBonusChecker;
import com.landadex.pista.carsharing.DialogFactory;
import com.landadex.pista.carsharing.LoadingDialogHelper;
import com.landadex.pista.carsharing.StyledAlertBuilder;
import com.landadex.pista.carsharing.activity.GmapActivity;
import com.landadex.pista.carsharing.activity.ReportDelayActivity;
import com.landadex.pista.carsharing.activity.dropoff.DropoffInfoActivity;
import com.landadex.pista.carsharing.location.LocationCallback;
import com.landadex.pista.carsharing.location.LocationTracker;
import com.landadex.pista.carsharing.logging.DateUtils;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.model.ClientInformation;
import com.landadex.pista.carsharing.model.RentalDetail;
import com.landadex.pista.carsharing.model.Veicolo;
import com.landadex.pista.carsharing.network.ResponseReceiver;
import com.landadex.pista.carsharing.network.VehicleService;
import com.landadex.pista.carsharing.task.RentalTask;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Shows the active rental: time left, start date, plate, cost, and fuel or charge level. It also
 * starts drop-off and the late-return report, and opens the vehicle on the map.
 */
public class ActiveBookingFragment extends android.support.v4.app.Fragment implements LocationListener, View.OnClickListener {

    /**
     * Request code for the ReportDelayActivity launch in onClick.
     */
    private static final int REPORT_DELAY_REQUEST = 1;

    private TextView timeLeftText;
    private TextView startDateText;
    private TextView plateText;
    private TextView fuelLevelText;
    private TextView costText;
    private ImageView batteryImage;
    private Button showMapButton;
    private TextView fuelLabel;
    private TextView bonusChargeLabel;
    private String vehicleId;
    /**
     * Created once in onCreateView and reused by every startRentalTask call.
     */
    private RentalReceiver rentalReceiver;
    private VehicleReceiver vehicleReceiver;
    /**
     * Set only by VehicleReceiver.handleResponse; onClick checks it for null before any use.
     */
    private Veicolo vehicle;
    private VehicleService vehicleService;
    private LoadingDialogHelper loadingDialog;
    /**
     * Built in onCreateView, stopped after the first fix in requestDropoffLocation and again in
     * onDestroy.
     */
    private LocationTracker dropoffLocator;
    private RentalDetail rentalDetail;
    /**
     * Written by showRentalDetail and shown again by onActivityResult.
     */
    private long remainingMillis = 0;
    private Button dropOffButton;
    private ImageView carImage;
    private TextView terminationText;
    /**
     * Goes through the argument Bundle under "active_boking_time_left" between onPause and
     * onResume, and is also read from savedInstanceState in onActivityCreated.
     */
    private long savedTimeLeft = 0;
    /**
     * Keeps the last vehicle error dialog so that showVehicleError can cancel it before opening a
     * new one, leaving at most one of them open.
     */
    private AlertDialog errorDialog;
    /**
     * Last position passed to onLocationChanged.
     */
    private LatLng lastLatLng;
    /**
     * Starts from the arguments and is replaced by any non-empty server time that RentalReceiver
     * receives; showRentalDetail measures the start date against it.
     */
    private String serverTime;
    /**
     * The task most recently started by startRentalTask.
     */
    private RentalTask rentalTask;

    /**
     * Instanziazione. The framework rebuilds the fragment through this constructor, so what it
     * shows comes from the arguments that newInstance sets.
     */
    public ActiveBookingFragment() {
    }

    /**
     * Either value may be null; onActivityCreated and showRentalDetail handle both cases.
     */
    public static ActiveBookingFragment newInstance(RentalDetail rentalDetail, String serverTime) {
        final ActiveBookingFragment fragment = new ActiveBookingFragment();
        // Kept in the arguments Bundle, so a rebuilt fragment has them too. When rentalDetail is
        // null, onActivityCreated() fetches the rental through startRentalTask instead.
        Bundle args = new Bundle();
        args.putSerializable("rentalDetail", rentalDetail);
        args.putString("serverTime", serverTime);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the arguments that newInstance sets; a fragment made with the bare constructor and
        // never given arguments has getArguments() null here.
        rentalDetail = (RentalDetail) getArguments().getSerializable("rentalDetail");
        serverTime = getArguments().getString("serverTime");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The receiver, dialog helper, service and tracker are built here because
        // onActivityCreated, onResume and the click handlers, which run later, use them without
        // null checks.
        final View view = inflater.inflate(R.layout.activity_active_booking2, container, false);
        rentalReceiver = new RentalReceiver();
        loadingDialog = new LoadingDialogHelper(getActivity());
        vehicleService = VehicleService.getInstance(getActivity());
        dropoffLocator = new LocationTracker(getActivity(), 500.0F);
        plateText = (TextView) view.findViewById(R.id.txt_active_boogking_targa);
        timeLeftText = (TextView) view.findViewById(R.id.txt_time_left);
        startDateText = (TextView) view.findViewById(R.id.txt_active_date_start);
        fuelLevelText = (TextView) view.findViewById(R.id.txt_rifornimento_txt);
        fuelLabel = (TextView) view.findViewById(R.id.txt_rifornimento_label);
        bonusChargeLabel = (TextView) view.findViewById(R.id.label_bonus_charge);
        // Makes the anchor in the HTML text that VehicleReceiver puts into this label respond to
        // taps.
        bonusChargeLabel.setMovementMethod(LinkMovementMethod.getInstance());
        costText = (TextView) view.findViewById(R.id.txt_costo_text);
        batteryImage = (ImageView) view.findViewById(R.id.battery_image_active_booking);
        showMapButton = (Button) view.findViewById(R.id.btn_vedi_mappa);
        terminationText = (TextView) view.findViewById(R.id.termina_noleggio_text_descrizione);
        dropOffButton = (Button) view.findViewById(R.id.btn_dropOff);
        dropOffButton.setOnClickListener(this);
        carImage = (ImageView) view.findViewById(R.id.image_layout_car);

        view.findViewById(R.id.termina_noleggio_info_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://rental-portal.example/media/info/closeRental"));
                startActivity(i);
            }
        });
        showMapButton.setOnClickListener(this);
        view.findViewById(R.id.btn_report_delay).setOnClickListener(this);
        // Checked each time the view is created, so the user is offered the system location
        // settings at once when location is off.
        if (!isLocationEnabled(getActivity())) {
            showLocationSettingsDialog();
        }
        return view;
    }

    /**
     * Yes dismisses the dialog and opens the system location settings; No only dismisses it. When
     * it is called from the drop-off click, the drop-off stops there.
     */
    public void showLocationSettingsDialog() {
        StyledAlertBuilder builder = new StyledAlertBuilder(getActivity());
        Resources resources = getResources();
        String message = resources.getString(R.string.gps_message);
        builder.setTitle(resources.getString(R.string.gps_title));
        builder.setMessage(message);
        builder.setNegativeButton(resources.getString(R.string.segnalazione_label_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(resources.getString(R.string.segnalazione_label_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        }).show();
    }

    /**
     * On API 19 and later it reads LOCATION_MODE. A missing setting is only logged and leaves
     * locationMode at 0, the value of LOCATION_MODE_OFF, so the result is false. Older versions
     * treat any non-empty provider list, such as "gps,network", as enabled, while null or ""
     * counts as off.
     */
    public static boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        String locationProviders;
        boolean isEnabled;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                Logger.error("***", e.getMessage());
            }
            isEnabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF);
        } else {
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            isEnabled = !TextUtils.isEmpty(locationProviders);
        }
        return isEnabled;
    }


    /**
     * Each call makes a new VehicleReceiver and keeps it in vehicleReceiver; the answer arrives
     * through the PendingIntent made from it.
     */
    public void fetchVehicle(String vehicleId) {
        vehicleReceiver = new VehicleReceiver();
        PendingIntent pi = vehicleReceiver.createPendingIntent(getActivity());
        vehicleService.fetchVehicle(pi, vehicleId);
    }

    /**
     * Shown when a button needs the vehicle before it has arrived, and when the rental fetch
     * fails.
     */
    private void showVehicleError() {
        if (errorDialog != null) {
            errorDialog.cancel();
        }
        StyledAlertBuilder builder = new StyledAlertBuilder(getActivity());
        Resources resources = getResources();
        String message = resources.getString(R.string.errore_recupero_veicolo);
        builder.setTitle(resources.getString(R.string.alert_error_title));
        builder.setMessage(message);
        builder.setButtonIcons(R.drawable.close_color, -1, -1);
        builder.setWideButtons(true);
        builder.setPositiveButton(resources.getString(R.string.button_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        errorDialog = builder.show();
    }

    @Override
    public void onResume() {
        // Bundle.getLong gives 0 when onPause has not stored a value yet, and only a positive
        // value replaces savedTimeLeft.
        long storedTimeLeft = getArguments().getLong("active_boking_time_left");
        if (storedTimeLeft > 0) {
            savedTimeLeft = storedTimeLeft;
        }
        // Fetches the rental again on every resume, so the fields show fresh data after the user
        // returns from another screen.
        refreshRentalTask();
        super.onResume();
    }

    @Override
    public void onPause() {
        // Stored under the same key that onResume() reads back.
        getArguments().putLong("active_boking_time_left", savedTimeLeft);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (dropoffLocator != null) {
            dropoffLocator.stopLocationUpdates();
        }
        // Answers still on their way would find no activity, so they are no longer received.
        if (rentalReceiver != null) {
            // Answers to these receivers arrive only after this call, so onDestroy cuts off any
            // answer still on its way.
            rentalReceiver.unregister(getActivity());
        }
        if (vehicleReceiver != null) {
            vehicleReceiver.unregister(getActivity());
        }
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AnalyticsUtil.getInstance().trackEventWithoutValue("N", "");
        // Only the time-left label is restored here; the other fields are filled again once the
        // fetches return.
        if (savedInstanceState != null) {
            savedTimeLeft = savedInstanceState.getLong("active_boking_time_left");
            timeLeftText.setText(formatDuration(savedTimeLeft));
        }
        // Both receivers hide this dialog in handleResponse and in showError.
        loadingDialog.showLoading();
        // With a rental from the arguments, it is shown at once and only the vehicle is fetched.
        // Otherwise the rental is fetched first, and its receiver then fetches the vehicle.
        if (rentalDetail != null) {
            showRentalDetail(rentalDetail);
            fetchVehicle(rentalDetail.getVehicleId());
        } else {
            startRentalTask();
        }
    }

    /**
     * A receiver that is still registered is unregistered first, and a new PendingIntent is then
     * made from it for this request. The rental id comes from AppStateManager. Any exception is
     * only logged.
     */
    public void startRentalTask() {
        try {
            if (rentalReceiver.isRegistered()) {
                rentalReceiver.unregister(getActivity());
            }
            PendingIntent pi = rentalReceiver.createPendingIntent(getActivity());
            rentalTask = new RentalTask(pi, getActivity(), AppStateManager.getInstance(getActivity()).getRentalId());
            rentalTask.execute(pi);
        } catch (Exception ex) {
            Logger.error("CarSharingEx", ex.getMessage());
        }
    }

    /**
     * remainingMillis comes from the start date, measured against serverTime when that is set and
     * against the current time otherwise. A non-zero getDuration() replaces that value. Then one
     * minute is added and a result at or below zero is negated. Example: duration 0 and a computed
     * -600000 (ten minutes) gives -540000, then 540000, shown as "0h 9m".
     */
    public void showRentalDetail(RentalDetail rentalDetail) {
        this.rentalDetail = rentalDetail;
        try {
            if (serverTime != null && serverTime.length() > 0) {
                this.remainingMillis = DateUtils.durationBetween(DateUtils.reformatDate(this.rentalDetail.getDateStart()), DateUtils.reformatDate(this.serverTime));
            } else {
                this.remainingMillis = DateUtils.timeUntil(DateUtils.reformatDate(this.rentalDetail.getDateStart()));
            }
        } catch (Exception ex) {
            // If the server time cannot be parsed or measured, this falls back to the current
            // time.
            this.remainingMillis = DateUtils.timeUntil(DateUtils.reformatDate(this.rentalDetail.getDateStart()));
            Logger.error("CarSharingEx", ex.getMessage());
        }
        // A duration sent with the rental wins over the value computed from the dates.
        if (rentalDetail.getDuration() != 0) {
            this.remainingMillis = rentalDetail.getDuration();
        }
        remainingMillis += 60000;
        if (remainingMillis <= 0) {
            remainingMillis *= -1;
        }
        timeLeftText.setText(formatDuration(remainingMillis));
        startDateText.setText(DateUtils.reformatDate(this.rentalDetail.getDateStart()));
        plateText.setText(rentalDetail.getPlate());
        // String.format uses the default locale, so 12.5 becomes "12.50 €", or "12,50 €" under a
        // comma-decimal locale.
        costText.setText(String.format("%.2f", rentalDetail.getCost()) + " \u20ac");
    }

    /**
     * One handler serves all three buttons. The GmapActivity intent is built on every click, but
     * only the map case starts it.
     */
    @Override
    public void onClick(View v) {
        Intent i = new Intent(getActivity(), GmapActivity.class);
        Bundle bundle = new Bundle();
        switch (v.getId()) {
            case R.id.btn_dropOff:
                if (vehicle == null) {
                    showVehicleError();
                } else {
                    if (!isLocationEnabled(getActivity())) {
                        showLocationSettingsDialog();
                        break;
                    }
                    // Returns whether it showed a dialog. If it did, the dialog's button goes on
                    // to the location request; if not, the request starts right away. Either way
                    // the request starts once from this click.
                    boolean bonusShown = ChargeBonusChecker.showBonusIfEligible(getActivity(), vehicle.getVehicleModel().getId(),
                            vehicle.getCurrentVehicleStatus().getFuelLevel(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    requestDropoffLocation();
                                }
                            });
                    if (!bonusShown) {
                        requestDropoffLocation();
                    }
                }
                break;
            case R.id.btn_vedi_mappa:
                if (vehicle == null) {
                    showVehicleError();
                    break;
                }
                // GmapActivity gets the vehicle object together with its model id and fuel level.
                i.putExtras(bundle);
                i.putExtra("FROM_PRENOTAZIONE_ACTIVE_BOOKING", true);
                i.putExtra("VEICOLO_FROM_ACTIVE_BOOKING", vehicle);
                i.putExtra("idModelVehicle", vehicle.getVehicleModel().getId());
                i.putExtra("fuelLvl", vehicle.getCurrentVehicleStatus().getFuelLevel());
                startActivity(i);
                break;
            case R.id.btn_report_delay:
                // The minutes reported come back to onActivityResult(int, int, Intent).
                startActivityForResult(new Intent(getActivity(), ReportDelayActivity.class), REPORT_DELAY_REQUEST);
        }
    }

    /**
     * Shows the checking-position dialog, then asks the tracker for a location. The first fix
     * stops updates and opens DropoffInfoActivity. An error hides the dialog and shows a location
     * error dialog. Callers reach this only after the vehicle has been received, so vehicle is
     * non-null inside the callback.
     */
    protected void requestDropoffLocation() {
        LocationCallback callback = new LocationCallback() {

            @Override
            public void onLocation(Location location) {
                dropoffLocator.stopLocationUpdates();
                Intent i = new Intent(getActivity(), DropoffInfoActivity.class);
                // The coordinates and accuracy sent come from the vehicle's status, not from the
                // location passed to the callback.
                i.putExtra("lat", vehicle.getCurrentVehicleStatus().getLatitude());
                i.putExtra("lon", vehicle.getCurrentVehicleStatus().getLongitude());
                i.putExtra("accuracy", (float) vehicle.getCurrentVehicleStatus().getAccuracy());
                startActivity(i);
            }

            @Override
            public void onError(String message) {
                if (loadingDialog != null) {
                    loadingDialog.hideDialog();
                }
                Logger.debug("CarSharing", "Errore in ricezione posizione " + message);
                DialogFactory.createLocationErrorDialog(getActivity(), DialogFactory.createNoOpClickListener()).show();
            }
        };
        if (loadingDialog != null) {
            loadingDialog.showCheckingPosition();
        }
        dropoffLocator.requestLocation(callback);
    }

    /**
     * Below 24 hours the output shows hours and minutes; from 24 hours on it shows days, hours and
     * minutes, each remainder taken modulo. Examples: 5400000 gives "1h 30m", -5400000 gives "-1h
     * 30m", and 90061000 (25 hours and a little more) gives "1g 1h 1m".
     */
    public String formatDuration(long m) {
        String valueToPrint = "";
        if (m < 0) {
            valueToPrint = "-";
        }
        m = Math.abs(m);
        if (TimeUnit.MILLISECONDS.toHours(m) <= 23
                && TimeUnit.MILLISECONDS.toHours(m) >= -23) {
            return valueToPrint + String.format(
                    "%dh %dm",
                    TimeUnit.MILLISECONDS.toHours(m),
                    TimeUnit.MILLISECONDS.toMinutes(m) % 60);
        } else {
            return valueToPrint + String
                    .format("%dg %dh %dm",
                            TimeUnit.MILLISECONDS.toDays(m),
                            TimeUnit.MILLISECONDS.toHours(m) % 24,
                            TimeUnit.MILLISECONDS.toMinutes(m) % 60);
        }
    }

    /**
     * Only RESULT_OK is handled. It needs data carrying "param_minutes" as an integer string,
     * because Integer.parseInt throws on anything else. The label is then looked up again, set to
     * remainingMillis, and coloured black when the value is positive or dark red when it is zero
     * or below.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            String result = data.getStringExtra("param_minutes");
            Date date = new Date(savedTimeLeft);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.add(Calendar.MINUTE, Integer.parseInt(result));
            timeLeftText = (TextView) getView().findViewById(R.id.txt_time_left);
            timeLeftText.setTextColor(getResources().getColor(android.R.color.black));
            timeLeftText.setText(formatDuration(remainingMillis));
            if (remainingMillis <= 0) {
                timeLeftText.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            } else {
                timeLeftText.setTextColor(getResources().getColor(android.R.color.black));
            }
        }
    }

    /**
     * Called from onResume, so each resume starts a new rental request.
     */
    public void refreshRentalTask() {
        startRentalTask();
    }

    @Override
    public void onLocationChanged(Location location) {
        Logger.error("***", location + "");
        lastLatLng = new LatLng(location.getLatitude(), location.getLongitude());
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Dedicata alla chiamata di servizio per recupero dati del rentale
     */
    private class RentalReceiver extends ResponseReceiver {

        @Override
        public void handleResponse(Context context, Intent intent) {
            final RentalDetail rd = (RentalDetail) intent.getExtras().getSerializable("data");
            AppStateManager appStateManager = AppStateManager.getInstance(getActivity());

            Long idRental = rd.getRentalId();
            rd.getState();
            String plate = rd.getPlate();

            appStateManager.setRentalId(idRental);
            // An empty or missing server time keeps the previous value.
            if (rd.getServerTime() != null && rd.getServerTime().length() > 0) {
                serverTime = rd.getServerTime();
            }
            vehicleId = rd.getVehicleId();
            fetchVehicle(vehicleId);

            // Marks the app state as PICKUP and uses the plate as the pairing code.
            appStateManager.setRentalState(AppStateManager.RentalState.PICKUP);
            appStateManager.setPairingCode(plate);
            loadingDialog.hideDialog();
            showRentalDetail(rd);
        }

        @Override
        public void showError(Context context, Intent intent) {
            showVehicleError();
            loadingDialog.hideDialog();
        }

    }

    /**
     * Gestisce la risposta con i dati del veicolo noleggiato
     */
    private class VehicleReceiver extends ResponseReceiver {

        @Override
        public void handleResponse(Context context, Intent intent) {
            if (loadingDialog != null) {
                loadingDialog.hideDialog();
            }
            vehicle = (Veicolo) intent.getExtras().getSerializable("data");
            vehicle.setNoleggiata(true);
            AppStateManager appStateManager = AppStateManager.getInstance(getActivity());
            appStateManager.setVehicle(vehicle);
            fuelLevelText.setText(vehicle.getCurrentVehicleStatus().getFuelLevel() + "%");
            if (vehicle.getVehicleModel().getFuelSupply().equalsIgnoreCase("GASOLINE")) {
                fuelLabel.setText(R.string.map_stato_carburante);
                int lvl = (int) vehicle.getCurrentVehicleStatus().getFuelLevel();
                if (lvl > 75) {
                    batteryImage.setImageResource(R.drawable.stato_carburante_blu);
                } else if (lvl > 50) {
                    batteryImage.setImageResource(R.drawable.stato_carburante_blu);
                } else if (lvl > 25) {
                    batteryImage.setImageResource(R.drawable.stato_carburante_blu);
                } else {
                    batteryImage.setImageResource(R.drawable.stato_carburante_blu);
                }
            } else {
                AppStateManager asm = AppStateManager.getInstance(context);
                ClientInformation ci = asm.loadContextApp().getClientInformation();
                String tariffLink = "";
                // Without client information the link target stays empty.
                if (ci != null) {
                    tariffLink += ci.getPortalUrl() + "?p=prices";
                }
                fuelLabel.setText(R.string.map_stato_elettrico);
                bonusChargeLabel.setVisibility(View.VISIBLE);
                Resources resources = getResources();
                String tariffe = resources.getString(R.string.tariffe);
                String p1 = resources.getString(R.string.termina_noleggio_testoPt1);
                String p2 = resources.getString(R.string.termina_noleggio_testoPt2);
                StringBuilder sb = new StringBuilder();
                sb.append(p1).append(" ").append("<a href=\"")
                        .append(tariffLink).append("\">").append(tariffe)
                        .append("</a> ").append(p2);
                bonusChargeLabel.setText(Html.fromHtml(sb.toString()));
                // The cast truncates, so 75.9 becomes 75. Above 75 shows four bars, 51 to 75
                // three, 26 to 50 two, and 25 or less one; for example 60 gives battery_green_3.
                int lvl = (int) vehicle.getCurrentVehicleStatus().getFuelLevel();
                if (lvl > 75) {
                    batteryImage.setImageResource(R.drawable.battery_green_4);
                } else if (lvl > 50) {
                    batteryImage.setImageResource(R.drawable.battery_green_3);
                } else if (lvl > 25) {
                    batteryImage.setImageResource(R.drawable.battery_green_2);
                } else {
                    batteryImage.setImageResource(R.drawable.battery_green_1);
                }
            }
            // Every vehicle gets the same car image.
            carImage.setImageResource(R.drawable.layout_zoe);
        }

        @Override
        public void showError(Context context, Intent intent) {
            loadingDialog.hideDialog();
        }
    }

}
