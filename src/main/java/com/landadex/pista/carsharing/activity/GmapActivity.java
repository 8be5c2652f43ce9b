/*
 * Shows a booking on a map fragment and, while that booking is the session's current one, polls
 * its details over and over. onCreate hands the launching intent's extras to CarMapFragment. For
 * an active booking it also arms a DelayedAction with this activity as its Runnable, which
 * onResume restarts and onPause cancels. Each run starts a BookingDetailTask whose reply goes to
 * BookingReceiver. The receiver passes the details to the fragment, updates the app state when it
 * differs and schedules the next poll. When the session no longer holds the booking, the drawer
 * replaces this screen. Leaving by back or home returns the last details received.
 */
package com.landadex.pista.carsharing.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AppStateManager;
import com.landadex.pista.carsharing.DelayedAction;
import com.landadex.pista.carsharing.DialogFactory;
import com.landadex.pista.carsharing.LoadingDialogHelper;
import com.landadex.pista.carsharing.location.LocationCallback;
import com.landadex.pista.carsharing.fragments.CarMapFragment;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.model.BookingDetails;
import com.landadex.pista.carsharing.model.PollerBooking;
import com.landadex.pista.carsharing.network.DialogReceiver;
import com.landadex.pista.carsharing.task.BookingDetailTask;

public class GmapActivity extends BaseActivity implements LocationCallback,Runnable{
     private CarMapFragment mapFragment;
     /**
      * Latest details from a poll reply; null until the first reply arrives, in which case leaving
      * reports RESULT_CANCELED.
      */
     private BookingDetails bookingDetails;
     private Long bookingId;
     /**
      * Guards every use of poller, which is only created when the booking was active in onCreate;
      * recomputed after each reply.
      */
     private boolean bookingActive = false;
     private DelayedAction poller;
     private boolean fromActiveBooking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame_map);
        this.getActionBar().setDisplayHomeAsUpEnabled(true);
        helper = new LoadingDialogHelper(this);

        // Defaults to -1 when no id extra is given; the booking counts as active only when this id
        // equals the session's current booking id.
        bookingId = getIntent().getLongExtra("bookingId", -1L);
        if (bookingId != null) {
            bookingActive = bookingId.equals(session.getBookingId());
        }

        Bundle args = new Bundle();
        mapFragment = new CarMapFragment();

        fromActiveBooking =  getIntent().getExtras().containsKey("FROM_PRENOTAZIONE_ACTIVE_BOOKING") ? getIntent().getExtras().getBoolean("FROM_PRENOTAZIONE_ACTIVE_BOOKING") : false;
        // The fragment gets all intent extras as its arguments; they are read without a null
        // check, so the activity must be started with extras.
        mapFragment.setArguments(getIntent().getExtras());
        // The map's menu, as on the drawer's map; during a rental it offers road assistance.
        mapFragment.setHasOptionsMenu(true);
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_maps, mapFragment).commit();
        // The poller is armed with this activity, so run() is what it executes on each tick.
        if (bookingActive){
            poller = new DelayedAction();
            poller.arm(this);
        }

    }

    protected void onResume() {
        // Restarts only when not already armed, so the first resume right after onCreate's arm
        // does not schedule a second run.
        if (bookingActive && !poller.isArmed())	poller.restart();

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Cancelled while paused so no detail requests are sent while the screen is hidden.
        if (bookingActive && poller.isArmed()) poller.cancel();
        super.onPause();
    }

    @Override
    protected String getScreenName() {
        return "MAPS";
    }

    @Override
    public void onLocation(Location loc) {
        mapFragment.setLastLocation(loc);
        Logger.error("UPDATED","Location 1 = "+ loc);
    }

    @Override
    public void onError(String error) {

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items of its own; returning true lets the menu show with the items the map fragment
        // adds.
        return true;
    }

    @Override
    public void onBackPressed() {
        returnBookingDetails();
        super.onBackPressed();
    }

    // Returns the last received booking details (if any) to the caller and closes the screen
    private void returnBookingDetails() {
        if (bookingDetails != null) {
            Intent intent = new Intent();
            intent.putExtra("data", bookingDetails);
            // Result code 6 carries the details under "data".
            setResult(6, intent);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
    private class BookingReceiver extends DialogReceiver {

        public BookingReceiver(int titleResId, int messageResId,DialogInterface.OnClickListener listener){
            super(titleResId,messageResId,listener);
        }

        @Override
        public void showError(Context context, Intent intent) {
            super.showError(context, intent);
        }


        @Override
        public void notifyListener(){
            // Each notification schedules the next run after 30000 (unit set by DelayedAction)
            // before the parent handles it, so polling goes on as long as replies arrive.
            poller.scheduleAfter(30000);
            super.notifyListener();
        }



        @Override
        public void handleResponse(Context context, Intent intent) {
            // The reply holds a PollerBooking under "data"; its details are kept for the caller
            // even if the screen closes below.
            PollerBooking booking = (PollerBooking) intent.getSerializableExtra("data");
            bookingDetails = booking.getData();
            if (bookingActive){
                // The app state is updated from the booking only when the session's state differs
                // from it; the map gets the details in both cases.
                if(!session.matchesStato(booking.getStato())){
                    AppStateManager.getInstance(GmapActivity.this).updateFromStato(booking.getStato());
                    mapFragment.handleBookingDetails(booking.getData());
                }else{
                    mapFragment.handleBookingDetails(booking.getData());
                }
            }else {
                // For an inactive booking, a true result from the fragment ends handling here and
                // skips the redirect below.
                if (mapFragment.handleBookingDetails(booking.getData())) return;
            }
            // E.g. intent id 42 against session id 42 keeps polling; any other session id cancels
            // the poller, opens the drawer at start view 0 as a fresh task and finishes.
            bookingActive = bookingId.equals(session.getBookingId());
            if (!bookingActive) {
                Intent drawerIntent = new Intent(GmapActivity.this,DrawerActivity.class);
                drawerIntent.putExtra("START_VIEW",0);
                drawerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                poller.cancel();
                startActivity(drawerIntent);
                finish();
            }
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;

        switch (item.getItemId()) {
            case android.R.id.home:
                returnBookingDetails();
                finish();
                res = true;
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }



    @Override
    public void run() {
        Logger.error("PULL_MAP", "RUN");
        BookingReceiver receiver = new BookingReceiver(R.string.alert_error_title, R.string.alert_error_text, DialogFactory.createNoOpClickListener());
        // One detail request per run; the reply arrives through a new BookingReceiver's pending
        // intent, whose notification then schedules the next run.
        new BookingDetailTask(bookingId, receiver.createPendingIntent(this), this).doExecute();

    }
}
