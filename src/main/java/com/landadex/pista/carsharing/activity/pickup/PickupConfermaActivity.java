/*
 * Collects the car-condition report at pickup and sends it, with a retry path for when the car
 * does not open. The exterior and interior cleanliness groups are kept in step with a "total"
 * group by three listeners, guarded by the updatingRadios and updatingTotal flags so their changes
 * do not undo each other. The next button validates the form through ReportForm, saves the report
 * under the rental id and sends it with ConfermaPickupDropoffTask. A handled response then marks
 * the rental as PICKUP and restarts DrawerActivity. The retry button sends RetryPickupTask, whose
 * response opens WaitActivity, set to forward to PickupConfermaAperturaActivity.
 */
package com.landadex.pista.carsharing.activity.pickup;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AnalyticsUtil;
import com.landadex.pista.carsharing.AppStateManager;
import com.landadex.pista.carsharing.CallCenterHelper;
import com.landadex.pista.carsharing.DialogFactory;
import com.landadex.pista.carsharing.LinkStyler;
import com.landadex.pista.carsharing.LoadingDialogHelper;
import com.landadex.pista.carsharing.ReportForm;
import com.landadex.pista.carsharing.Segnalazione;
import com.landadex.pista.carsharing.StyledAlertBuilder;
import com.landadex.pista.carsharing.activity.BaseActivity;
import com.landadex.pista.carsharing.activity.DrawerActivity;
import com.landadex.pista.carsharing.helper.ErrorDisplayable;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.network.MultiButtonDialogReceiver;
import com.landadex.pista.carsharing.task.ConfermaPickupDropoffTask;
import com.landadex.pista.carsharing.task.RetryPickupTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Pickup Conferma activity.
 *
 * Contains the pickup form and manages the screen layout and UI interaction.
 */
public class PickupConfermaActivity extends BaseActivity {

    private AppStateManager stateManager;
    /**
     * This is set true when the user picks in the total group directly, and set false again
     * whenever either single group changes on its own.
     */
    private boolean totalSelected;
    /**
     * This is true while a single group's listener is checking buttons, so the total listener
     * ignores the unchecks that this causes.
     */
    private boolean updatingRadios;
    /**
     * This is true while the total listener is checking buttons in the single groups, so their
     * listeners leave the total choice in place.
     */
    private boolean updatingTotal;
    private RadioGroup exteriorCleanGroup;
    private RadioGroup interiorCleanGroup;
    private RadioGroup totalGroup;
    private TextView retryButton;
    /**
     * When any button in a group is checked, this clears the error on that group's child tagged
     * "text". The group must hold such a TextView, because findViewWithTag returns null otherwise.
     * It is passed to ReportForm.setCheckListeners.
     */
    private RadioGroup.OnCheckedChangeListener errorClearListener;

    private LoadingDialogHelper controller;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pickup_conferma);
        // The application context is used here, so the same AppStateManager instance is shared
        // with the other pickup screens.
        stateManager = AppStateManager.getInstance(getApplicationContext());
        retryButton = (TextView) findViewById(R.id.txt_btn_retry);

        exteriorCleanGroup = (RadioGroup) findViewById(R.id.car_exterior_clean);
        interiorCleanGroup = (RadioGroup) findViewById(R.id.car_interior_clean);
        totalGroup = (RadioGroup) findViewById(R.id.car_total_radio_group);

        controller = getHelper();

        // And populate the call center link + setup an onclick listener to show the free text area
        errorClearListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                ((TextView) group.findViewWithTag("text")).setError(null);
            }
        };

        ReportForm.setCheckListeners(this, errorClearListener);

        // This passes the label_for_call text, the main color and a handler that dials assistance
        // to LinkStyler for the notes label.
        LinkStyler.highlightText((TextView) findViewById(R.id.segnalazione_label_notes),
                getResources().getString(R.string.label_for_call),
                getResources().getColor(R.color.main_color),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCallAssistanceClick(v);
                    }
                });
        TextView testoLibero = (TextView) findViewById(R.id.segnalazione_label_comments);
        // Tapping the underlined comments label shows the hidden free-text field. Nothing in this
        // screen hides it again.
        testoLibero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editText = (EditText) findViewById(R.id.segnalazione_notes);
                editText.setVisibility(View.VISIBLE);
            }
        });

        // The OR keeps the label's existing paint flags and adds underline.
        testoLibero.setPaintFlags(testoLibero.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);

        // Setup click listener on the retry button
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Show loading and re-invoke retryPickup
                controller.showLoading();
                // retryPickup does not show the loading dialog itself, so it is shown here before
                // the request goes out.
                retryPickup();
            }
        });


        // Setup the exterior radio group listener
        exteriorCleanGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Fetch the buttons
                final RadioButton exteriorYes = (RadioButton) findViewById(R.id.car_exterior_clean_yes);
                final RadioButton exteriorNo = (RadioButton) findViewById(R.id.car_exterior_clean_no);
                final RadioButton totalYes = (RadioButton) findViewById(R.id.car_total_yes);
                final RadioButton totalNo = (RadioButton) findViewById(R.id.car_total_no);

                // This is set before the total buttons are unchecked, since that unchecking fires
                // the total listener, which then skips its update.
                updatingRadios = true;

                // Uncheck other radios
                if (checkedId == R.id.car_exterior_clean_no) {
                    exteriorYes.setChecked(false);
                    exteriorNo.setChecked(true);
                } else {
                    exteriorYes.setChecked(true);
                    exteriorNo.setChecked(false);
                }

                // This is skipped when the change came from the total listener. For example,
                // choosing total yes checks exterior yes, and this branch then leaves total yes
                // checked instead of clearing it.
                if (!updatingTotal) {
                    totalYes.setChecked(false);
                    totalNo.setChecked(false);
                    totalSelected = false;
                }

                updatingRadios = false;
            }
        });

        // Setup the interior radio group listener
        interiorCleanGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Fetch the buttons
                final RadioButton interiorYes = (RadioButton) findViewById(R.id.car_interior_clean_yes);
                final RadioButton interiorNo = (RadioButton) findViewById(R.id.car_interior_clean_no);
                final RadioButton totalYes = (RadioButton) findViewById(R.id.car_total_yes);
                final RadioButton totalNo = (RadioButton) findViewById(R.id.car_total_no);

                updatingRadios = true;

                // Uncheck other radios
                if (checkedId == R.id.car_interior_clean_no) {
                    interiorYes.setChecked(false);
                    interiorNo.setChecked(true);
                } else {
                    interiorYes.setChecked(true);
                    interiorNo.setChecked(false);
                }

                if (!updatingTotal) {
                    totalYes.setChecked(false);
                    totalNo.setChecked(false);
                    totalSelected = false;
                }

                updatingRadios = false;
            }
        });

        // Setup the total radio group listener
        totalGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Fetch to be checked buttons fresh
                final RadioButton exteriorYes = (RadioButton) findViewById(R.id.car_exterior_clean_yes);
                final RadioButton interiorYes = (RadioButton) findViewById(R.id.car_interior_clean_yes);
                final RadioButton totalYes = (RadioButton) findViewById(R.id.car_total_yes);
                final RadioButton exteriorNo = (RadioButton) findViewById(R.id.car_exterior_clean_no);
                final RadioButton interiorNo = (RadioButton) findViewById(R.id.car_interior_clean_no);
                final RadioButton totalNo = (RadioButton) findViewById(R.id.car_total_no);

                if (!updatingRadios) {
                    // This is set before the single groups change, so their listeners do not clear
                    // the total buttons being set here.
                    updatingTotal = true;
                    totalSelected = true;

                    if (checkedId == R.id.car_total_no) {
                        totalYes.setChecked(false);
                        exteriorYes.setChecked(false);
                        interiorYes.setChecked(false);

                        totalNo.setChecked(true);
                        exteriorNo.setChecked(true);
                        interiorNo.setChecked(true);
                    } else if (checkedId == R.id.car_total_yes) {
                        totalYes.setChecked(true);
                        exteriorYes.setChecked(true);
                        interiorYes.setChecked(true);

                        totalNo.setChecked(false);
                        exteriorNo.setChecked(false);
                        interiorNo.setChecked(false);
                    }

                    updatingTotal = false;
                }
            }
        });
    }

    /**
     * Dial the call center.
     *
     * @param view
     */
    public void onCallAssistanceClick(View view) {
        AnalyticsUtil.getInstance().trackEventWithoutValue("P2", "call");
        CallCenterHelper.dialCallCenter(this, this);
    }

    /**
     * Retries the pickup.
     */
    private void retryPickup() {
        // Have one receiver for all alerts
        final RetryPickupAlert alertReceiver = new RetryPickupAlert(R.layout.alert_call_pickup_retry,
                R.string.alert_error_title, R.string.alert_message_problems_occurred,
                DialogFactory.createNoOpClickListener(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        retryPickup();
                    }
                });

        // Make the controller listen to the alert receiver
        alertReceiver.setListener(controller);

        // Create the retry pending intent
        PendingIntent retryIntent = alertReceiver.createPendingIntent(this);

        final RetryPickupTask task = new RetryPickupTask(stateManager.getRentalId(), retryIntent, this);
        task.doExecute();
    }


    @Override
    protected String getScreenName() {
        return "pickupStatusCar";
    }

    /**
     * Send the pickup confirmation.
     *
     * @param view
     */
    public void onNextButtonClick(View view) {
        submitPickup();
    }

    /**
     * With no errors, the report is built, saved and sent. Otherwise, only the first error is
     * marked on the form, and a generic alert asks the user to check it.
     */
    private void submitPickup() {
        List<ErrorDisplayable> errors = getValidationErrors();

        if (errors.isEmpty()) {
            Segnalazione segnalazione = buildSegnalazione();

            Logger.debug("CarSharing", "Conferma: " + segnalazione.toString());
            AnalyticsUtil.getInstance().trackEventWithoutValue("P2", "confirm");
            sendPickup(segnalazione);
        } else {
            final ErrorDisplayable err = errors.get(0);
            err.showError();

            StyledAlertBuilder builder = new StyledAlertBuilder(PickupConfermaActivity.this);

            builder.setTitle(getString(R.string.segnalazione_error_title));
            builder.setMessage(getString(R.string.segnalazione_error_message));
            builder.setWideButtons(true);
            // The close listener has an empty body, so the form keeps every value that was
            // entered.
            builder.setPositiveButton(R.string.button_close,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            builder.create().show();
        }
    }

    private ArrayList<ErrorDisplayable> getValidationErrors() {
        return ReportForm.getErrors(this, true);
    }

    /**
     * ReportForm.saveReport runs with the current rental id before the report is returned, so it
     * happens before any send attempt.
     */
    private Segnalazione buildSegnalazione() {
        Segnalazione seg = ReportForm.readReport(this);
        final Long rentalId = stateManager.getRentalId();
        ReportForm.saveReport(seg, getApplicationContext(), rentalId);
        return seg;
    }

    /**
     * A new receiver is built for every send. The error dialog's cancel button resends the same
     * Segnalazione object, and OK does nothing. The task is given "PICKUP" as the stage, together
     * with the rental id.
     */
    private void sendPickup(final Segnalazione segnalazione) {
        // Have one receiver for all alerts
        final PassToDrawerAlert alertReceiver = new PassToDrawerAlert(R.layout.alert_call_pickup,
                R.string.alert_error_title, R.string.alert_error_text,
                DialogFactory.createNoOpClickListener(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendPickup(segnalazione);
                    }
                });

        // Make the controller listen to the alert receiver
        alertReceiver.setListener(controller);

        // Create the retry pending intent
        PendingIntent retryIntent = alertReceiver.createPendingIntent(this);

        final ConfermaPickupDropoffTask task = new ConfermaPickupDropoffTask(segnalazione, retryIntent, this, stateManager.getRentalId(), "PICKUP");
        task.doExecute();
    }


    public void onPickupConfirmed() {
        navigateToDrawer();

    }

    /**
     * Unlike the cancel screens, this keeps the rental in AppStateManager and only sets its state
     * to PICKUP before the task is cleared and DrawerActivity started.
     */
    private void navigateToDrawer() {
        Intent intent = new Intent(this, DrawerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        stateManager.setRentalState(AppStateManager.RentalState.PICKUP);
        startActivity(intent);
    }


    /**
     * Back does not close this screen; it only shows a toast.
     */
    @Override
    public void onBackPressed() {
        Toast.makeText(this, R.string.cannot_cancel, Toast.LENGTH_LONG).show();
    }

    /**
     * This handles the response to RetryPickupTask by hiding the loading dialog and starting the
     * wait screen.
     */
    private class RetryPickupAlert extends MultiButtonDialogReceiver {

        public RetryPickupAlert(int layoutResourceId, int titleResourceId, int messageResourceId, final DialogInterface.OnClickListener onOkListener, DialogInterface.OnClickListener onCancelClickListener) {
            super(layoutResourceId, titleResourceId, messageResourceId, onOkListener, onCancelClickListener);
        }

        @Override
        public void handleResponse(Context context, Intent intent) {

            // The data extra must be a Long. The cast unboxes it, so a null extra throws
            // NullPointerException and another type throws ClassCastException.
            long timeoutSeconds = (long) intent.getSerializableExtra("data");

            // The loading dialog is hidden; the wait screen then counts down the seconds the
            // server gave the car to open and asks whether it opened. This form stays underneath.
            controller.hideDialog();
            Intent wait = new Intent(context, WaitActivity.class);
            // WaitActivity takes milliseconds; for example, a data value of 30 is sent as 30000.
            wait.putExtra("timeout", timeoutSeconds * 1000L);
            wait.putExtra("forwardIntent", new Intent(context, PickupConfermaAperturaActivity.class));
            startActivity(wait);
        }
    }

    /**
     * A handled confirmation moves to the drawer through onPickupConfirmed, which also sets the
     * rental state.
     */
    private class PassToDrawerAlert extends MultiButtonDialogReceiver {

        public PassToDrawerAlert(int layoutResourceId, int titleResourceId, int messageResourceId, final DialogInterface.OnClickListener onOkListener, DialogInterface.OnClickListener onCancelClickListener) {
            super(layoutResourceId, titleResourceId, messageResourceId, onOkListener, onCancelClickListener);
        }

        @Override
        public void handleResponse(Context context, Intent intent) {
            Logger.debug("CarSharing", "Passo la palla alla prossima activity");
            onPickupConfirmed();
        }
    }
}
