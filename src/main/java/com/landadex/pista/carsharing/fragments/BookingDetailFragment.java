/*
 * Shows one vehicle's booking details and carries out the booking actions offered on them.
 * newInstance packs the vehicle and its display strings into the arguments, onCreate copies them
 * into fields, and onCreateView writes them to the views and routes every button to onClick.
 * Requests go to the server through tasks that answer by PendingIntent to the inner receivers. The
 * receivers update the shared AppStateManager session and restart at DrawerActivity. The loading
 * dialog opened before a cancel is closed by the cancel receiver's notifyListener.
 */
package com.landadex.pista.carsharing.fragments;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AnalyticsUtil;
import com.landadex.pista.carsharing.AppStateManager;
import com.landadex.pista.carsharing.LoadingDialogHelper;
import com.landadex.pista.carsharing.StyledAlertBuilder;
import com.landadex.pista.carsharing.activity.DrawerActivity;
import com.landadex.pista.carsharing.activity.pickup.PickupQrCodeActivity;
import com.landadex.pista.carsharing.model.RentalDetail;
import com.landadex.pista.carsharing.model.Veicolo;
import com.landadex.pista.carsharing.network.DialogReceiver;
import com.landadex.pista.carsharing.network.ResponseReceiver;
import com.landadex.pista.carsharing.permissions.PermissionChecker;
import com.landadex.pista.carsharing.task.DeleteBookingTask;
import com.landadex.pista.carsharing.task.RentalTask;

/**
 * Vehicle and booking details. Pick up goes to the QR pickup screen, the white cancel button
 * deletes the booking, and every other registered view (the confirm booking button and the route
 * link) falls into the last branch of onClick and starts a PRE_PICKUP rental task.
 */
public class BookingDetailFragment extends Fragment implements View.OnClickListener {

    private TextView vehicleNameView;
    private TextView addressView;
    private TextView fuelView;
    private TextView rangeView;
    private TextView seatsView;
    private TextView plateView;
    private TextView routeView;
    private String vehicleName;
    private String address;
    private String fuelLevel;
    private String range;
    private String seats;
    private String plate;
    private Button pickUpButton;
    private Button confirmBookingButton;
    private Button cancelWhiteButton;
    private Veicolo vehicle;
    private AppStateManager bookingSession;
    private PickupStateReceiver pickupReceiver;
    private RentalTask rentalTask;
    private LoadingDialogHelper progressIndicator; //la dialog per il loading
    /**
     * True shows the white cancel button in place of the confirm booking button. It is read with
     * getBoolean in onCreate, so it is false when the argument is absent.
     */
    private Boolean showWhiteCancel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(
                R.layout.fragment_map_car_prenotazione, container, false);

        vehicleNameView = (TextView) view.findViewById(R.id.nome_veicolo);
        addressView = (TextView) view.findViewById(R.id.indirizzo_veicolo);
        fuelView = (TextView) view
                .findViewById(R.id.stato_carburante_text_valore);
        rangeView = (TextView) view
                .findViewById(R.id.autonomia_residua_text_valore);
        seatsView = (TextView) view
                .findViewById(R.id.numero_posti_text_valore);
        plateView = (TextView) view
                .findViewById(R.id.numero_targa_text_valore);
        routeView = (TextView) view
                .findViewById(R.id.percorso_auto);

        // The route link is visible and enabled only when both coarse and fine location are
        // granted. Otherwise it is GONE and disabled, and a disabled view gets no clicks even
        // though the listener below is still set.
        if (PermissionChecker.checkPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && PermissionChecker.checkPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            routeView.setVisibility(View.VISIBLE);
            routeView.setPaintFlags(routeView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            routeView.setEnabled(true);
        } else {
            routeView.setVisibility(View.GONE);
            routeView.setEnabled(false);
        }
        routeView.setOnClickListener(this);

        vehicleNameView.setText(vehicleName);
        addressView.setText(address);
        // The strings are shown as given with a suffix and are not formatted. A null fuelLevel
        // shows as "null%".
        fuelView.setText(fuelLevel + "%");

        rangeView.setText(range + " Km");
        seatsView.setText(seats);
        plateView.setText(plate);

        // This is the shared session that both inner receivers read and write.
        bookingSession = AppStateManager.getInstance(getActivity());

        /* dialog per il loading */
        progressIndicator = new LoadingDialogHelper(getActivity());

        pickUpButton = (Button) view.findViewById(R.id.btnOk);
        confirmBookingButton = (Button) view.findViewById(R.id.btnAnnulla);
        cancelWhiteButton = (Button) view.findViewById(R.id.btnAnnullaBianco);

        // With the confirm booking button, the route link becomes INVISIBLE whatever the permission
        // check decided. Unlike GONE, it keeps its space in the layout.
        if (showWhiteCancel) {
            confirmBookingButton.setVisibility(View.GONE);
            cancelWhiteButton.setVisibility(View.VISIBLE);
        } else {
            routeView.setVisibility(View.INVISIBLE);
            confirmBookingButton.setVisibility(View.VISIBLE);
            cancelWhiteButton.setVisibility(View.GONE);
        }

        pickUpButton.setOnClickListener(this);
        confirmBookingButton.setOnClickListener(this);
        cancelWhiteButton.setOnClickListener(this);

        // The receiver is created here, so the rental branch of onClick relies on the view having
        // been created first.
        pickupReceiver = new PickupStateReceiver();

        return view;
    }

    /**
     * Asks before deleting. Only the positive button sends the delete request; the negative one
     * only dismisses the dialog.
     */
    private void showCancelDialog() {
        StyledAlertBuilder builder = new StyledAlertBuilder(getActivity());
        builder.setTitle("Conferma");
        builder.setMessage("Confermi la cancellazione della prenotazione?");
        builder.setPositiveButton("Confermo", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BookingCancelReceiver bookingReceiver = new BookingCancelReceiver();
                PendingIntent responsePendingIntent = bookingReceiver.createPendingIntent(getActivity());
                // The delete uses the rental id and booking code stored in the shared session, not
                // anything held by this fragment.
                DeleteBookingTask dbtask = new DeleteBookingTask(responsePendingIntent, getActivity(), bookingSession.getRentalId(), bookingSession.getBookingCode());

                // Loading is shown before the task starts, and
                // BookingCancelReceiver.notifyListener hides it.
                progressIndicator.showLoading();
                AnalyticsUtil.getInstance().trackScreen("PR2");
                dbtask.doExecute();
            }
        }).setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * The framework rebuilds the fragment through this constructor; its values come from the
     * arguments that newInstance sets.
     */
    public BookingDetailFragment() {
    }

    /**
     * All displayed values come in through the arguments Bundle and are only written to the views
     * when the view is created.
     */
    public static BookingDetailFragment newInstance(Veicolo vehicle, String vehicleName,
                                 String address, String fuelLevel, String range, String plate, String seats, Boolean showWhiteCancel) {
        BookingDetailFragment fragment = new BookingDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("vehicle", vehicle);
        args.putString("vehicleName", vehicleName);
        args.putString("address", address);
        args.putString("fuelLevel", fuelLevel);
        args.putString("range", range);
        args.putString("plate", plate);
        args.putString("seats", seats);
        // showWhiteCancel is unboxed here, so passing a null Boolean throws NullPointerException.
        args.putBoolean("showWhiteCancel", showWhiteCancel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The arguments are read without a null check, so the fragment must have been built
        // through newInstance.
        this.vehicle = (Veicolo) args.getSerializable("vehicle");
        this.vehicleName = args.getString("vehicleName");
        this.address = args.getString("address");
        this.fuelLevel = args.getString("fuelLevel");
        this.range = args.getString("range");
        this.plate = args.getString("plate");
        this.seats = args.getString("seats");
        this.showWhiteCancel = args.getBoolean("showWhiteCancel");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the stored fields. Any view that is neither
        // pickUpButton nor cancelWhiteButton takes the rental branch.
        if (v.equals(pickUpButton)) {
            // The vehicle goes into the shared session because the Intent below carries no extras.
            bookingSession.setVehicle(vehicle);
            startActivity(new Intent(getActivity(),
                    PickupQrCodeActivity.class));

        } else if (v.equals(cancelWhiteButton)) {
            showCancelDialog();
        } else {

            // The pickup position is built from the vehicle's current status: accuracy, latitude
            // and longitude. No loading dialog is shown for this request.
            Location pickupLocation = new Location("");
            pickupLocation.setAccuracy((float) vehicle.getCurrentVehicleStatus().getAccuracy());
            pickupLocation.setLatitude(vehicle.getCurrentVehicleStatus().getLatitude());
            pickupLocation.setLongitude(vehicle.getCurrentVehicleStatus().getLongitude());

            // The reply reaches PickupStateReceiver through this PendingIntent. The task asks for
            // PRE_PICKUP with the plate shown on this screen.
            PendingIntent responsePendingIntent = pickupReceiver.createPendingIntent(getActivity());
            rentalTask = new RentalTask(responsePendingIntent, getActivity(),
                    "PRE_PICKUP", pickupLocation, plate, false);
            rentalTask.execute(new PendingIntent[]{responsePendingIntent});

        }

    }

    /**
     * Shown when the pre-pickup request fails. It has one wide close button with a check icon that
     * only dismisses the dialog.
     */
    private void showErrorDialog() {

        StyledAlertBuilder builder = new StyledAlertBuilder(getActivity());
        Resources res = getResources();

        String message = res
                .getString(R.string.errore_ricerca_prenotazione);

        builder.setTitle(res.getString(R.string.alert_error_title));
        builder.setMessage(message);
        builder.setButtonIcons(R.drawable.check, -1, -1);
        builder.setWideButtons(true);

        DialogInterface.OnClickListener buttonHandler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        String positiveButtonText = res.getString(R.string.button_close);
        builder.setPositiveButton(positiveButtonText, buttonHandler).show();
    }

    private class PickupStateReceiver extends ResponseReceiver {

        @Override
        public void handleResponse(Context context, Intent intent) {

            // The reply carries a serialized RentalDetail under the key data.
            RentalDetail rentalDetail = (RentalDetail) intent.getExtras().getSerializable("data");
            String rentalState = rentalDetail.getState();

            bookingSession.setRentalId(rentalDetail.getRentalId());
            // The state is matched case-insensitively against the enum names. Any other state
            // leaves the session's rental state unchanged, but the rental id, vehicle and booking
            // code below are still written.
            if (rentalState.equalsIgnoreCase(AppStateManager.RentalState.PRE_PICKUP.toString())) {
                bookingSession.setRentalState(AppStateManager.RentalState.PRE_PICKUP);
            } else if (rentalState.equalsIgnoreCase(AppStateManager.RentalState.PICKUP.toString())) {
                bookingSession.setRentalState(AppStateManager.RentalState.PICKUP);
            }

            bookingSession.setVehicle(vehicle);
            // The booking code is taken from the plate value of the reply.
            bookingSession.setBookingCode(rentalDetail.getPlate());

            Intent drawerIntent = new Intent(getActivity(),
                    DrawerActivity.class);
            // REFRESH_MAP is sent with the value 0. CLEAR_TASK together with NEW_TASK drops the
            // current back stack and makes DrawerActivity the root of a new task.
            drawerIntent.putExtra("REFRESH_MAP", 0);

            //facciamo in modo che ritorni alla mappa
            drawerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);

            BookingDetailFragment.this.startActivity(drawerIntent);
            // The back press on the host activity comes after the new start, so this screen is
            // left as well.
            getActivity().onBackPressed();

        }

        @Override
        public void showError(Context context, Intent intent) {
            showErrorDialog();
        }

    }

    private class BookingCancelReceiver extends DialogReceiver {

        public BookingCancelReceiver() {

        }

        @Override
        public void notifyListener() {
            // Hides the loading dialog that showCancelDialog opened.
            progressIndicator.hideDialog();
        }

        @Override
        public void handleResponse(Context context, Intent intent) {
            RentalDetail rentalDetail = (RentalDetail) intent
                    .getExtras().getSerializable(
                            "data");
            // Resets the session to no rental: id -1, empty pairing code, state LIBERO and no
            // vehicle.
            bookingSession.setRentalId(-1L);
            bookingSession.setBookingCode("");
            bookingSession.setPairingCode("");

            bookingSession.setRentalState(AppStateManager.RentalState.LIBERO);

            bookingSession.setVehicle(null);
            // After the reset, the booking code ends up as the plate from the reply, not empty.
            bookingSession.setBookingCode(rentalDetail.getPlate());


            Intent drawerIntent = new Intent(getActivity(),
                    DrawerActivity.class);
            drawerIntent.putExtra("REFRESH_MAP", 0);

            //facciamo in modo che ritorni alla mappa
            drawerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);

            BookingDetailFragment.this.startActivity(drawerIntent);
            getActivity().onBackPressed();

        }

        @Override
        public void showError(Context context, Intent intent) {
            // On failure only a short toast is shown. The session is left unchanged and the screen
            // stays open.
            Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show();
        }

    }
}
