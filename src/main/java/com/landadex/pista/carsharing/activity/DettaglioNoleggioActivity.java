/*
 * Shows a vehicle and its rental in two tabs and keeps the rental data fresh while a rental is in
 * progress. onCreate picks the tab fragments and the pick-up or drop-off button from the
 * AppStateManager state at that moment. When isPickup is true, onResume starts polling:
 * fetchRentalDetail runs DettaglioNoleggioTask, and DettaglioNoleggioCallback pushes each
 * RentalDetail2 into both fragments through updateVehicle and restarts the poller so pollAction
 * fetches again. onPause cancels the poller and onDestroy unregisters the shared callback.
 */
package com.landadex.pista.carsharing.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AppStateManager;
import com.landadex.pista.carsharing.DelayedAction;
import com.landadex.pista.carsharing.LoadingDialogHelper;
import com.landadex.pista.carsharing.RentalDetail2;
import com.landadex.pista.carsharing.fragments.EmptyRentalDetailFragment;
import com.landadex.pista.carsharing.fragments.DropOffFragment;
import com.landadex.pista.carsharing.fragments.PickUpButtonFragment2;
import com.landadex.pista.carsharing.fragments.PrePickupVehicleFragment;
import com.landadex.pista.carsharing.fragments.RentalDetailBaseFragment;
import com.landadex.pista.carsharing.fragments.RentalDetailFragment;
import com.landadex.pista.carsharing.fragments.VehicleDetailBaseFragment;
import com.landadex.pista.carsharing.fragments.VehicleDetailFragment;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.model.Veicolo;
import com.landadex.pista.carsharing.network.DialogReceiver;
import com.landadex.pista.carsharing.task.DettaglioNoleggioTask;

public class DettaglioNoleggioActivity extends BaseActivity {
    /**
     * Returns the two fragments made in onCreate instead of creating them in getItem, so the
     * activity keeps the references that updateVehicle writes to.
     */
    public class DettaglioPagerAdapter extends android.support.v4.app.FragmentPagerAdapter implements PagerSlidingTabStrip.IconTabProvider {

        /**
         * The first tab has an empty title and shows the logo icon; the second shows only its
         * title. Both arrays need the same length, since getCount uses tabTitles alone.
         */
        private final String[] tabTitles = {"", getResources().getString(R.string.dettaglio_noleggio_tab_noleggio_title)};

        /**
         * The second tab has no icon; hasPageIcon reports this, and getPageIconResId must only be
         * called where hasPageIcon is true, because unboxing null throws.
         */
        private final Integer[] tabIcons = {R.drawable.logo_screen_500l, null};

        public DettaglioPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return this.tabTitles[position];
        }

        @Override
        public int getCount() {
            return this.tabTitles.length;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment retValue = null;
            switch (position) {
            case 0:
                retValue = detailsFragment;
                break;
            case 1:
                retValue = rentalFragment;
                break;
            case 2:
                retValue = null;
            }
            return retValue;

        }

        @Override
        public int getPageIconResId(int position) {
            return this.tabIcons[position];
        }

        @Override
        public boolean hasPageIcon(int position) {
            return this.tabIcons[position] != null;
        }
    }

    private DelayedAction poller;
    private LoadingDialogHelper progress;

    /**
     * Package-visible, created on the first fetchRentalDetail call and reused for every later
     * fetch.
     */
    DettaglioNoleggioCallback callback;

    private DettaglioPagerAdapter pagerAdapter;
    private ViewPager pager;
    private PagerSlidingTabStrip tabStrip;
    private Veicolo vehicle;
    private DropOffFragment dropOffFragment;
    private PickUpButtonFragment2 pickUpFragment;
    private AppStateManager.RentalState rentalState;
    /**
     * True from onCreate until the first error, so showError shows a dialog only once.
     */
    private boolean created;

    private RentalDetailBaseFragment rentalFragment;
    private VehicleDetailBaseFragment detailsFragment;

    private AppStateManager configManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dettaglio_noleggio);

        Bundle extras = this.getIntent().getExtras();
        // The launching intent must carry extras, because getExtras() is dereferenced here and
        // again for "SCHEDA"; "VEICOLO" itself is optional.
        this.vehicle = extras.containsKey("VEICOLO") ? (Veicolo) extras.getSerializable("VEICOLO") : null;
        this.poller = new DelayedAction();


        this.configManager = AppStateManager.getInstance(getApplicationContext());
        this.rentalState = this.configManager.getRentalState();

        // Both fragments are chosen once, from the state at creation. A prepickup state gives
        // PrePickupVehicleFragment, a pickup state RentalDetailFragment, otherwise
        // VehicleDetailFragment and EmptyRentalDetailFragment. A later state change does not swap
        // them.
        this.detailsFragment = createDetailsFragment();
        this.rentalFragment = createRentalFragment();

        this.tabStrip = (PagerSlidingTabStrip) this.findViewById(R.id.tabs);
        this.pager = (ViewPager) this.findViewById(R.id.pager);
        this.pagerAdapter = new DettaglioPagerAdapter(this.getSupportFragmentManager());
        this.pager.setAdapter(this.pagerAdapter);
        // The strip forwards page events to this listener; all three handlers are empty.
        this.tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Applied after setAdapter, since the pager needs its adapter to move to a page: 0 opens
        // the vehicle tab, 1 the rental tab.
        if (extras.containsKey("SCHEDA")) {
            this.pager.setCurrentItem(extras.getInt("SCHEDA"));
        }

        // setViewPager reads titles and icons from the adapter, so it must come after setAdapter.
        tabStrip.setViewPager(pager);

        // Both button fragments are created, and showActionButtonFragment places one of them.
        this.dropOffFragment = DropOffFragment.newInstance("carCard");
        this.pickUpFragment = PickUpButtonFragment2.newInstance("carCard");
        this.showActionButtonFragment();
        this.created = true;

    }

    private RentalDetailBaseFragment createRentalFragment() {
        RentalDetailBaseFragment retValue = null;
        if (this.configManager.isPickup()) {
            retValue = new RentalDetailFragment();
        } else
            retValue = new EmptyRentalDetailFragment();
        return retValue;
    }

    private VehicleDetailBaseFragment createDetailsFragment() {
        return this.configManager.isPrePickup() ? new PrePickupVehicleFragment() : new VehicleDetailFragment();
    }

    @Override
    protected String getScreenName() {
        return "carCard";
    }

    @Override
    public void onResume() {
        super.onResume();
        // During a rental it is fetched at once and then polled (see notifyListener).
        if (this.configManager.isPickup()) {
            // Armed before the first fetch, so the notifyListener of that fetch finds the poller
            // armed and schedules the next one.
            this.poller.arm(this.pollAction);
            fetchRentalDetail();
        }
    }

    /**
     * The poller runs this on its own thread; the task starts on the main thread.
     */
    private final Runnable pollAction = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fetchRentalDetail();
                }
            });
        }
    };

    private void fetchRentalDetail() {
        // One callback per activity, given a back-reference for its handlers; each fetch gets a
        // fresh PendingIntent from it.
        if (this.callback == null) {
            this.callback = new DettaglioNoleggioCallback();
            this.callback.activity = this;
        }
        // The rental id is read from AppStateManager again on every fetch.
        new DettaglioNoleggioTask(this.callback.createPendingIntent(this), this, this.configManager.getRentalId()).doExecute();
    }

    @Override
    public void onDestroy() {
        // callback is still null when no fetch ever ran, that is, when isPickup was false at every
        // resume.
        if (this.callback != null) {
            this.callback.unregister(this);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the periodic fetches; onResume arms the poller again if the state is still pickup.
        this.stopPolling();
    }



    /**
     * Reaches the activity through its activity field, set in fetchRentalDetail.
     */
    private class DettaglioNoleggioCallback extends DialogReceiver {

        DettaglioNoleggioActivity activity;

        @Override
        public void handleResponse(Context context, Intent intent) {
            Logger.debug("OK Dettaglio Noleggio",
                    intent.getExtras().getSerializable("data").toString());
            // The "data" extra is read twice, once for the log and once cast to RentalDetail2.
            this.activity
                    .updateVehicle((RentalDetail2) intent.getExtras().getSerializable(
                            "data"));

        }

        @Override
        public void notifyListener() {
            if (this.activity.progress != null) {
                Logger.debug("CarSharing", "dismiss del progress");
                this.activity.progress.hideDialog();
            }
            Logger.debug("CarSharing", "Schedulo il prossimo poll di dettaglio noleggio");
            // Every response, successful or not, schedules the next poll after 60000 in place of
            // the pending one, so one poll at a time keeps going until stopPolling.
            if (this.activity.poller.isArmed()) {
                this.activity.poller.restart();
            }

        }

        @Override
        public void showError(Context context, Intent intent) {
            // Only the first error after onCreate shows the DialogReceiver error dialog; created
            // then stays false, so later poll failures are silent.
            if (this.activity.created)
                super.showError(context, intent);
            this.activity.created = false;

        }

    }

    private void stopPolling() {
        Logger.debug("CarSharing", "stopPoll");
        this.poller.cancel();
    }

    private void showActionButtonFragment() {
        // The drop-off button appears only when a rental is active and the state is not prepickup;
        // every other case gets the pick-up button. Both go into the same container and are
        // decided once, in onCreate.
        if ((!this.configManager.isPrePickup())
                && this.configManager.hasActiveRental()) {

            FragmentTransaction trans = this.getSupportFragmentManager().beginTransaction();
            trans.replace(R.id.dropOffButtonFragment_ll, this.dropOffFragment,
                    "dropOffButtonFragment");
            trans.commit();
        } else {

            FragmentTransaction trans = this.getSupportFragmentManager().beginTransaction();
            trans.replace(R.id.dropOffButtonFragment_ll, this.pickUpFragment,
                    "pickUpButtonFragment");
            trans.commit();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    /**
     * Replaces the stored vehicle and pushes it, and the whole detail, into the two tab fragments
     * held for the adapter.
     */
    private void updateVehicle(RentalDetail2 rentalDetail) {
        this.vehicle = rentalDetail.getVehicle();
        this.detailsFragment.setVehicle(vehicle);
        this.rentalFragment.setRental(rentalDetail);
    }


}
