/*
 * Shows one booking's details in a NextActiveBookingFragment and keeps them fresh by polling. The
 * booking arrives serialized in the "bookingDetails" extra. The activity is the Runnable given to
 * a DelayedAction: run asks BookingDetailTask for the same booking code. PollerResultAlert then
 * stores the reply, updates the app state and the fragment, and queues the next poll a minute
 * later. onPause cancels an armed poller, and onResume restarts it.
 */
package com.landadex.pista.carsharing.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AppStateManager;
import com.landadex.pista.carsharing.DelayedAction;
import com.landadex.pista.carsharing.DialogFactory;
import com.landadex.pista.carsharing.StyledAlertBuilder;
import com.landadex.pista.carsharing.fragments.NextActiveBookingFragment;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.model.BookingDetails;
import com.landadex.pista.carsharing.model.PollerBooking;
import com.landadex.pista.carsharing.network.DialogReceiver;
import com.landadex.pista.carsharing.task.BookingDetailTask;

public class NextActiveBookingActivity extends BaseActivity implements View.OnClickListener, Runnable {

    private NextActiveBookingFragment bookingDetailsFragment;
    private TextView startDateView;
    private TextView endDateView;
    private TextView depositView;
    private TextView plateView;
    private DelayedAction poller;
    /**
     * Replaced by each poll reply, so the modify button and the next poll both use the latest
     * data.
     */
    private BookingDetails bookingDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conteiner_booking_details);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Created before the extras are read, so onResume and onPause can use it even when no
        // extras arrive.
        poller = new DelayedAction();

        Bundle extras = getIntent().getExtras();
        // Without extras no fragment is added, and bookingDetails stays null.
        if(extras!=null) {
            bookingDetails = (BookingDetails)extras.getSerializable("bookingDetails");

            bookingDetailsFragment = NextActiveBookingFragment.newInstance(bookingDetails);

            getSupportFragmentManager().beginTransaction().replace(R.id.conteiner_booking_details, bookingDetailsFragment).commit();
        }

        // Armed with this activity, whose run method performs one poll.
        poller.arm(this);
    }

    @Override
    protected void onResume() {
        if(poller != null) {
            // Also runs on the first resume right after onCreate.
            poller.restart();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Only an armed poller is cancelled here. onResume restarts polling when the screen comes
        // back.
        if(poller.isArmed()) {
            poller.cancel();
        }
        super.onPause();
    }

    @Override
    protected String getScreenName() {
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lbl_btn_go_to_map:
                // Opens the map with "fromList" set to true.
                Intent i = new Intent(v.getContext(), GmapActivity.class);
                Bundle ext = new Bundle();
                ext.putBoolean("fromList", true);
                i.putExtras(ext);
                startActivity(i);
                break;
            case R.id.txt_btn_delete_booking:
                // Deletion goes through a confirmation dialog first.
                showDeleteConfirm();
                break;
            case R.id.txt_btn_modify_booking:
                // The booking shown, with its code, in the extras CreateBookingActivity reads to
                // modify it: server dates and the deposit itself.
                Intent intent = new Intent(NextActiveBookingActivity.this,CreateBookingActivity.class);
                Bundle bundle = new Bundle();
                bundle.putLong("globalIdBooking", bookingDetails.getCodeBooking());
                bundle.putString("data_start", bookingDetails.getDataStart());
                bundle.putString("data_end", bookingDetails.getDataEnd());
                bundle.putString("targa", bookingDetails.getVehicle() != null ? bookingDetails.getVehicle().getNumberPlate() : "");
                bundle.putSerializable("deposit", bookingDetails.getDeposit());
                intent.putExtras(bundle);
                startActivity(intent);
                break;
        }
    }

    /**
     * Only a positive button is set. Confirming dismisses the dialog and finishes the activity.
     */
    private void showDeleteConfirm() {
        final StyledAlertBuilder builder = new StyledAlertBuilder(this);
        builder.setTitle("Conferma");
        builder.setMessage("Confermi la cancellazione della prenotazione?");
        builder.setWideButtons(true);
        builder.setPositiveButton("Confermo", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        }).show();

    }

    /**
     * One poll: asks for the booking shown, by its code. The reply goes to PollerResultAlert,
     * which schedules the next poll.
     */
    @Override
    public void run() {
        Logger.debug("Poller", "OK");
        PollerResultAlert alert = new PollerResultAlert(
                R.string.alert_error_title,
                R.string.alert_error_text,
                DialogFactory.createNoOpClickListener());
        BookingDetailTask task = new BookingDetailTask(bookingDetails.getCodeBooking(),
                alert.createPendingIntent(this), this);
        task.doExecute();
    }

    /**
     * Receiver for one poll reply. The intent carries a PollerBooking under "data", which holds
     * both the state and the refreshed booking.
     */
    private class PollerResultAlert extends DialogReceiver {
        public PollerResultAlert(int title, int text, DialogInterface.OnClickListener positive) {
            super(title, text, positive);
        }

        @Override
        public void handleResponse(Context context, Intent intent) {
            PollerBooking booking = (PollerBooking) intent.getSerializableExtra("data");
            // The reply's state is pushed to the shared AppStateManager before the screen is
            // refreshed.
            AppStateManager.getInstance(NextActiveBookingActivity.this).updateFromStato(booking.getStato());
            // Keeps this field in step with the fragment, so the next run polls by the code in
            // this reply.
            bookingDetails = booking.getData();
            bookingDetailsFragment.updateBooking(booking.getData(), "");
            // 1 * 60 * 1000 = 60000 ms. Only this success path queues the next poll.
            poller.scheduleAfter(1 * 60 * 1000);
        }
    }
}
