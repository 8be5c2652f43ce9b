/*
 * Lets the user choose a start (pickup) and end (delivery) date and a deposit, plus a vehicle
 * type, a destination and a ZTL flag where the display settings allow them. It then searches for a
 * booking solution and books it. onSearch checks the dates and starts SearchBookingTask.
 * SearchBookingCallback either offers the first solution in a confirm dialog or falls back to the
 * alternatives list or a no-result dialog. Confirming, or picking an alternative through
 * onSolutionChosen, runs CreateBookingTask with bookingId; CreateBookingCallback then fetches the
 * app state, and ModifyBookingCallback updates the session and closes the screen. The progress
 * dialog created in onSearch is hidden by the later callbacks.
 */
package com.landadex.pista.carsharing.activity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AppStateManager;
import com.landadex.pista.carsharing.DialogFactory;
import com.landadex.pista.carsharing.LoadingDialogHelper;
import com.landadex.pista.carsharing.StyledAlertBuilder;
import com.landadex.pista.carsharing.fragments.ChooseBookingDialogFragment;
import com.landadex.pista.carsharing.fragments.DateTimePickerDialogFragment;
import com.landadex.pista.carsharing.fragments.PickUpButtonFragment;
import com.landadex.pista.carsharing.logging.DateUtils;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.model.Depositi;
import com.landadex.pista.carsharing.model.Destinazioni;
import com.landadex.pista.carsharing.model.SearchBooking;
import com.landadex.pista.carsharing.model.SearchSolutionCriteria;
import com.landadex.pista.carsharing.model.Solution;
import com.landadex.pista.carsharing.model.VehicleType;
import com.landadex.pista.carsharing.network.DialogReceiver;
import com.landadex.pista.carsharing.network.SettingsService;
import com.landadex.pista.carsharing.task.CreateBookingTask;
import com.landadex.pista.carsharing.task.SearchBookingTask;

import java.util.List;
import java.util.Map;

/**
 * Implements the date picker callback, the search listener and the alternative-choice listener, so
 * the dialogs and fragments it opens report back into this activity's fields.
 */
public class CreateBookingActivity extends BaseActivity implements View.OnClickListener,
        PickUpButtonFragment.SearchListener, ChooseBookingDialogFragment.OnSolutionChosenListener,
        DateTimePickerDialogFragment.DateTimeCallback {
    /**
     * Set once in onCreate. The same value decides whether the vehicle spinner is shown, whether
     * onSearch reads it and which message format SearchBookingCallback uses.
     */
    private Boolean vehicleSelectionEnabled;
    private EditText deliveryDateEdit;
    private EditText pickupDateEdit;

    private TextView titleView;
    private Spinner depositSpinner;
    private Spinner vehicleSpinner;
    private SearchBookingCallback searchCallback;
    private CheckBox ztlCheckBox;
    /**
     * Snapshots of the two fields, taken in onClick just before the picker opens and handed to it
     * as arguments.
     */
    private String deliveryDate;
    private String pickupDate = "";
    /**
     * Stays null unless onStart finds intent extras, where it is read from "globalIdBooking" (0 if
     * that key is absent). It goes both into the search criteria and into CreateBookingTask.
     */
    private Long bookingId = null;
    private Spinner destinationSpinner;

    private Boolean destinationSelectionEnabled;
    /**
     * Created anew in onSearch for each search; the callbacks hide whichever instance is current.
     */
    private LoadingDialogHelper progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_bookingv2);

        // Read once at creation; onSearch checks these same flags, so a hidden spinner never
        // contributes to the search.
        vehicleSelectionEnabled =
                AppStateManager.getInstance(this).loadContextApp().getDisplaySettings()
                        .getVehicleSelectionEnabled();

        destinationSelectionEnabled =
                AppStateManager.getInstance(this).loadContextApp().getDisplaySettings()
                        .getDestinationSelectionEnabled();
        getActionBar().setDisplayHomeAsUpEnabled(true);
        titleView = (TextView) findViewById(R.id.txt_title_create_booking);
        deliveryDateEdit = (EditText) findViewById(R.id.ed_new_booking_date_delivery);
        pickupDateEdit = (EditText) findViewById(R.id.ed_new_booking_date_pickup);
        vehicleSpinner = (Spinner) findViewById(R.id.spn__new_booking_vehicle);
        // Each spinner is filled from a session list, and ArrayAdapter displays each item through
        // its toString.
        ArrayAdapter<VehicleType> vehicleAdapter =
                new ArrayAdapter<VehicleType>(this, R.layout.spinner_custom_item,
                        session.getVehicleTypes());
        vehicleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vehicleSpinner.setAdapter(vehicleAdapter);
        vehicleSpinner.setBackground(null);
        // GONE removes the label and spinner from the layout. The adapter is still set, but
        // onSearch reads the selection only when the flag is true.
        if (!vehicleSelectionEnabled) {
            vehicleSpinner.setVisibility(View.GONE);
            TextView vehicleLabel = (TextView) findViewById(R.id.textView4);
            vehicleLabel.setVisibility(View.GONE);
        }

        destinationSpinner = (Spinner) findViewById(R.id.spn__new_booking_destinazione);
        ArrayAdapter<Destinazioni> destinazioniAdapter =
                new ArrayAdapter<Destinazioni>(this, R.layout.spinner_custom_item, session.getDestinations());
        destinazioniAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        destinationSpinner.setAdapter(destinazioniAdapter);
        destinationSpinner.setBackground(null);

        if (!destinationSelectionEnabled) {
            destinationSpinner.setVisibility(View.GONE);
            TextView destinationLabel = (TextView) findViewById(R.id.textView_destinazione);
            destinationLabel.setVisibility(View.GONE);
        }

        ztlCheckBox = (CheckBox) findViewById(R.id.chb_ztl);
        depositSpinner = (Spinner) findViewById(R.id.spn__new_booking_deposit);
        ArrayAdapter<Depositi> depositAdapter =
                new ArrayAdapter<Depositi>(this, R.layout.spinner_custom_item,
                        session.getDeposits());
        depositAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        depositSpinner.setAdapter(depositAdapter);
        depositSpinner.setBackground(null);

        // Not focusable, so a tap never brings up the keyboard; the click opens the date picker
        // instead, and the text is only written through onDateSet.
        deliveryDateEdit.setFocusable(false);
        pickupDateEdit.setFocusable(false);

        deliveryDateEdit.setOnClickListener(this);

        pickupDateEdit.setOnClickListener(this);
        titleView.setText(getResources().getString(
                R.string.title_create_booking));


        // The search button lives in its own fragment, placed in search_booking_button_ll under
        // the tag "buttonFragment".
        showButtonFragment(PickUpButtonFragment.newInstance(""));
    }

    @Override
    protected void onStart() {
        // Runs on every start, before super.onStart. INVISIBLE keeps the ZTL label and box's space
        // in the layout, unlike the GONE used for the spinners.
        if (!session.loadContextApp().getDisplaySettings().getShowZtlOption()) {
            ((TextView) findViewById(R.id.textView6)).setVisibility(View.INVISIBLE);
            ztlCheckBox.setVisibility(View.INVISIBLE);
        }

        // Any extras switch the screen to modify mode. Because this runs in onStart, the dates,
        // deposit and ZTL box are reset from the intent each time the activity comes back to the
        // foreground, over any edits.
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            titleView
                    .setText(R.string.title_modify_booking);
            bookingId = extras.getLong("globalIdBooking", 0);

            String start = extras.getString("data_start");
            String end = extras.getString("data_end");
            boolean isZtl = extras.getBoolean("isZtl", false);
            Depositi deposit = (Depositi) extras.getSerializable("deposit");
            // The index comes from AppStateManager's deposit list and is matched by equals, while
            // the adapter was filled from session.getDeposits(). The right deposit is selected
            // only if both lists hold the same items in the same order.
            depositSpinner.setSelection(AppStateManager.getInstance(this).getDeposits().indexOf(deposit));


            // The fields hold the reformatted display form of the extras' dates; onSearch later
            // passes that text to DateUtils.convertDate.
            pickupDateEdit.setText(DateUtils.reformatDate(start));
            deliveryDateEdit.setText(DateUtils.reformatDate(end));

            ztlCheckBox.setChecked(isZtl);
        }
        super.onStart();
    }

    @Override
    protected void onPause() {
        // searchCallback stays null until the first search, hence the check; after pause, that
        // callback no longer receives results.
        if (searchCallback != null)
            searchCallback.unregister(this);
        super.onPause();
    }

    private void showButtonFragment(Fragment fragment) {

        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.replace(R.id.search_booking_button_ll, fragment, "buttonFragment");
        trans.commit();
    }

    @Override
    protected String getScreenName() {
        return "CreateBooking";
    }

    @Override
    public void onClick(View v) {
        DateTimePickerDialogFragment pickerFragment = new DateTimePickerDialogFragment();

        Bundle b = new Bundle();
        // Both fields are read on every click, whichever one was tapped, so the picker always gets
        // both current values.
        pickupDate = pickupDateEdit.getText().toString();
        deliveryDate = deliveryDateEdit.getText().toString();
        // 0 selects the pickup date field, 1 the delivery date field
        b.putInt("resourceId_param",
                v.getId() == R.id.ed_new_booking_date_pickup ? 0 : 1);
        b.putString("paramDateDelivery", deliveryDate);
        // The pickup text goes under the picker's timeInsertKey and the delivery text under
        // "paramDateDelivery"; a blank field is passed as an empty string.
        b.putString(DateTimePickerDialogFragment.timeInsertKey, pickupDate);

        pickerFragment.setArguments(b);

        // Uses the framework FragmentManager, while showButtonFragment uses the support one.
        pickerFragment.show(getFragmentManager(), "TAG");
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returns true without inflating anything, so the options menu has no items; only the Up
        // button is handled below.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        switch (item.getItemId()) {
            // Up just closes the screen, leaving the default RESULT_CANCELED as the result.
            case android.R.id.home:
                finish();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }
        return retValue;

    }

    @Override
    public void onDateSet(int fieldIndex, String date) {

        // fieldIndex is the value put under "resourceId_param" in onClick; any other value is
        // ignored.
        switch (fieldIndex) {
            case 0:
                pickupDateEdit.setText(date);
                break;
            case 1:
                deliveryDateEdit.setText(date);
                break;
            default:

                break;
        }
    }

    /**
     * Shown when the search returned no solution but did return alternatives. The positive button
     * opens ChooseBookingDialogFragment over that list, whose choice arrives in onSolutionChosen.
     * The negative button only dismisses, so the user can edit the criteria.
     */
    private void showEmptySolutionDialog(final List<Solution> solutionsList) {

        StyledAlertBuilder builder = new StyledAlertBuilder(this);

        Resources resources = getResources();
        builder.setTitle(resources
                .getString(R.string.label_empty_solution));
        builder.setMessage(resources.getString(R.string.messege_empty_solution));
        builder.setButtonIcons(R.drawable.matita, R.drawable.alternative, -1);

        builder.setPositiveButton(resources.getString(R.string.label_alternative_list), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // solutionsList is final so this anonymous listener can capture it.
                ChooseBookingDialogFragment optionalSolutionFragment = ChooseBookingDialogFragment.newInstance(solutionsList);
                optionalSolutionFragment.show(getFragmentManager(), "");

            }
        }).setNegativeButton(resources.getString(R.string.label_modify_criteria), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        }).show();

    }

    /**
     * Used both when a search returns neither solutions nor alternatives and when the search fails
     * (showError).
     */
    private void showNoResultDialog() {
        StyledAlertBuilder builder = new StyledAlertBuilder(this);

        Resources resources = getResources();
        String message = resources
                .getString(R.string.empty_search_result);
        // The server's text is appended straight after the local message with no separator: local
        // "A" and server "B" display as "AB". An empty server text is skipped; a null one would
        // throw here.
        if (session.loadContextApp()
                .getSolutionNotFoundMessage().length() > 0)
            message += session.loadContextApp()
                    .getSolutionNotFoundMessage();
        builder.setTitle(resources
                .getString(R.string.label_empty_solution));
        builder.setMessage(message);
        builder.setButtonIcons(R.drawable.matita, -1, -1);
        builder.setWideButtons(true);
        builder.setPositiveButton(resources.getString(R.string.label_modify_criteria), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        }).show();
    }

    /**
     * Receives the outcome of SearchBookingTask through the PendingIntent created in onSearch.
     * handleResponse covers a result with or without solutions, showError a failed search, and
     * notifyListener hides the loading dialog.
     */
    private class SearchBookingCallback extends DialogReceiver {

        @Override
        public void handleResponse(Context context, Intent intent) {
            // The result arrives as a SearchBooking under "data"; both of its lists are
            // dereferenced without null checks.
            final SearchBooking searchBooking = (SearchBooking) (intent
                    .getSerializableExtra("data"));

            if (!searchBooking.getListaSoluzioni().isEmpty()) {
                // Only the first solution is offered; any later ones in the list are ignored.
                Solution soluzione = searchBooking.getListaSoluzioni().get(0);
                String message;
                // There are four message formats. isDaAutorizzare picks the warning variant, and
                // vehicleSelectionEnabled picks the form that leads with the vehicle type label.
                // For example, true and false give messege_car_found_warning_fuori_orario_nocar,
                // filled with start, end and deposit name.
                if (soluzione.isDaAutorizzare()) {

                    if (vehicleSelectionEnabled) {
                        message = String
                                .format(getResources()
                                        .getString(
                                                R.string.messege_car_found_warning_fuori_orario),
                                        soluzione.getVehicleType().getLabel(), DateUtils.reformatDate(soluzione.getDataStart()),
                                        DateUtils.reformatDate(soluzione.getDataEnd()), soluzione
                                                .getDeposit().getName());
                    } else {

                        message = String
                                .format(getResources()
                                        .getString(
                                                R.string.messege_car_found_warning_fuori_orario_nocar),
                                        DateUtils.reformatDate(soluzione.getDataStart()),
                                        DateUtils.reformatDate(soluzione.getDataEnd()), soluzione
                                                .getDeposit().getName());
                    }

                } else {

                    if (vehicleSelectionEnabled) {
                        message = String
                                .format(getResources().getString(
                                        R.string.messege_car_find),
                                        soluzione.getVehicleType().getLabel(), DateUtils.reformatDate(soluzione.getDataStart()),
                                        DateUtils.reformatDate(soluzione.getDataEnd()), soluzione
                                                .getDeposit().getName());
                    } else {
                        message = String
                                .format(getResources().getString(
                                        R.string.messege_car_find_nocar),
                                        DateUtils.reformatDate(soluzione.getDataStart()),
                                        DateUtils.reformatDate(soluzione.getDataEnd()), soluzione
                                                .getDeposit().getName());
                    }

                }

                // Nothing is booked until the user confirms. Each confirmation builds its own
                // CreateBookingCallback, and the task books the same first solution the message
                // describes, together with bookingId.
                DialogInterface.OnClickListener confirmListener =
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();
                                CreateBookingCallback createCallback = new CreateBookingCallback();
                                CreateBookingTask createTask =
                                        new CreateBookingTask(createCallback
                                                .createPendingIntent(CreateBookingActivity.this),
                                                CreateBookingActivity.this, searchBooking
                                                .getListaSoluzioni().get(0), bookingId);
                                createTask.doExecute();
                                // progress is never null here: onSearch creates it before
                                // starting the search that leads to this callback.
                                progress.showLoading();

                            }
                        };
                DialogFactory.createNewBookingConfirmDialog(CreateBookingActivity.this,
                        confirmListener, message);
            } else {
                // With no exact solution, alternatives are offered if there are any, otherwise the
                // no-result dialog. In both cases the whole response is logged as JSON.
                if (!searchBooking.getListaAlternative().isEmpty()) {
                    showEmptySolutionDialog(searchBooking.getListaAlternative());
                } else {
                    showNoResultDialog();
                }
                Logger.error("REsponseBookingList", new com.google.gson.Gson().toJson(searchBooking));
            }

        }

        @Override
        public void notifyListener() {
            // Hides the loading dialog that onSearch showed before starting the task.
            progress.hideDialog();

        }

        /**
         * A failed search is shown to the user the same way as an empty result.
         */
        @Override
        public void showError(Context context, Intent intent) {
            Logger.error("Search booking failed", "Failed");
            showNoResultDialog();

        }
    }

    /**
     * No loading dialog is shown here. CreateBookingCallback still hides progress, which exists
     * because alternatives only come from a search started in onSearch.
     */
    @Override
    public void onSolutionChosen(Solution solution) {

        // The chosen alternative goes to CreateBookingTask unchanged, with the same bookingId a
        // confirmed search solution would get.
        CreateBookingCallback createCallback = new CreateBookingCallback();
        CreateBookingTask createTask =
                new CreateBookingTask(createCallback.createPendingIntent(this), this, solution,
                        bookingId);
        createTask.doExecute();

    }

    /**
     * After a booking is created, the state is fetched again before the screen closes.
     */
    private class CreateBookingCallback extends DialogReceiver {

        /**
         * Hides the dialog shown when a search solution was confirmed.
         */
        @Override
        public void notifyListener() {
            progress.hideDialog();

        }

        @Override
        public void showError(Context context, Intent intent) {
            // The error path only unregisters; no state fetch follows and the activity stays
            // open.
            super.unregister(context);
        }

        @Override
        public void handleResponse(Context context, Intent intent) {
            // If the state fetch fails, its error dialog's positive button closes the activity
            // anyway.
            PendingIntent callback =
                    new ModifyBookingCallback(R.string.alert_error_title,
                            R.string.splash_dialog_startup_error,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    finish();
                                }
                            }).createPendingIntent(CreateBookingActivity.this);
            // ModifyBookingCallback receives the state fetch's result; the title, message and
            // finish listener given to it serve the error dialog if the fetch fails.
            SettingsService.getInstance(CreateBookingActivity.this)
                    .fetchState(callback);
            // Unregisters only after the state fetch is started; this receiver's job ends with one
            // booking result.
            super.unregister(context);

        }

    }

    /**
     * Handles the state response: the session is updated from the returned map, and then the
     * activity finishes.
     */
    private class ModifyBookingCallback extends DialogReceiver {

        /**
         * The three arguments go to DialogReceiver, which uses them for the error dialog.
         */
        public ModifyBookingCallback(int titleRes, int message,
                DialogInterface.OnClickListener positive) {
            super(titleRes, message, positive);
        }
        @Override
        public void handleResponse(Context context, Intent intent) {
            // progress was created in onSearch, before any booking could be confirmed.
            progress.hideDialog();
            // The state arrives as a serializable map under "data". The generic cast is unchecked,
            // so a value of an unexpected type fails only where it is used.
            Map<String, Object> data =
                    (Map<String, Object>) intent.getExtras().getSerializable(
                            "data");
            session.update(data);
            // RESULT_CANCELED is set here too, after a successful booking, which is the same code
            // as leaving via Up.
            CreateBookingActivity.this.setResult(RESULT_CANCELED);
            finish();

        }

    }

    /**
     * Checks the dates before any network call; every failed check shows the same invalid_date
     * toast and leaves the form as it is.
     */
    @Override
    public void onSearch() {

        String pickup = pickupDateEdit.getText().toString();
        String delivery = deliveryDateEdit.getText().toString();
        if (!"".equals(delivery) && !"".equals(pickup)) {

            // When DateUtils.isNotAfter(pickup, delivery) returns true, the search is refused.
            if (DateUtils.isNotAfter(pickup, delivery)) {
                Toast.makeText(this, R.string.invalid_date, Toast.LENGTH_LONG)
                        .show();
            } else {
                // Both dates must be at least 300000 ms (5 minutes) after now: at 10:00, a pickup
                // at 10:04 is refused and one at 10:06 passes. now() is read separately for each
                // date.
                if (DateUtils.parseDateTime(pickup)
                        .isBefore(
                                org.joda.time.DateTime.now().plus(
                                        300000L))
                        || DateUtils.parseDateTime(delivery)
                                .isBefore(
                                        org.joda.time.DateTime.now().plus(
                                                300000L))) {
                    Toast.makeText(this, R.string.invalid_date,
                            Toast.LENGTH_LONG).show();
                } else {

                    // The criteria get the converted dates, not the text shown in the fields.
                    String formattedPickup = DateUtils.convertDate(pickup);
                    String formattedDelivery = DateUtils.convertDate(delivery);
                    SearchSolutionCriteria bookingCriteria =
                            new SearchSolutionCriteria();
                    bookingCriteria.setIdBooking(bookingId);
                    bookingCriteria.setDateEnd(formattedDelivery);
                    bookingCriteria.setDateStart(formattedPickup);
                    bookingCriteria.setZtl(ztlCheckBox.isChecked());
                    // The deposit spinner is always shown, so an item must be selected; with an
                    // empty deposit list getSelectedItem returns null and getId throws.
                    bookingCriteria
                            .setIdDeposit(((Depositi) depositSpinner.getSelectedItem())
                                    .getId());

                    // Vehicle type and destination go into the criteria only when their spinners
                    // are shown.
                    if (vehicleSelectionEnabled)
                        bookingCriteria
                                .setVehicleType((VehicleType) vehicleSpinner
                                        .getSelectedItem());

                    if (destinationSelectionEnabled)
                        bookingCriteria
                                .setIdDestinazione(((Destinazioni) destinationSpinner
                                        .getSelectedItem()).getId());

                    // A new callback replaces the previous one, and onPause unregisters only the
                    // latest.
                    searchCallback = new SearchBookingCallback();
                    PendingIntent callback =
                            searchCallback.createPendingIntent(CreateBookingActivity.this);
                    SearchBookingTask searchTask =
                            new SearchBookingTask(callback,
                                    this, bookingCriteria);
                    // The loading dialog is shown before the task starts, so the callbacks always
                    // find progress set.
                    progress = new LoadingDialogHelper(this);
                    progress.showLoading();

                    searchTask.doExecute();
                }
            }
        } else {
            Toast.makeText(this, R.string.invalid_date, Toast.LENGTH_LONG)
                    .show();
        }
    }

}
