/*
 * Puts a pick-up button on screen. A click asks SettingsService for the server state, merges the
 * answer into AppStateManager, and then either opens the QR scanner or shows a dialog that leads
 * to a fresh DrawerActivity task. The services, state manager, loading dialog and location tracker
 * are all obtained in onCreateView, so clicks work only once the view has been built. onStop stops
 * the tracker created there.
 */
package com.landadex.pista.carsharing.fragments;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AnalyticsUtil;
import com.landadex.pista.carsharing.AppStateManager;
import com.landadex.pista.carsharing.DialogFactory;
import com.landadex.pista.carsharing.LoadingDialogHelper;
import com.landadex.pista.carsharing.activity.DrawerActivity;
import com.landadex.pista.carsharing.activity.pickup.PickupQrCodeActivity;
import com.landadex.pista.carsharing.location.LocationTracker;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.network.DialogReceiver;
import com.landadex.pista.carsharing.network.SessionService;
import com.landadex.pista.carsharing.network.SettingsService;

import java.util.Map;

/**
 * Pick-up button. A click fetches the state first, then either opens the QR scanner or reports that
 * pick-up is already done.
 */
public class PickUpButtonFragment2 extends Fragment {

	/**
	 * Set in onCreateView; the click listener and result receiver rely on them being set.
	 */
	private Button pickUpButton;
	private LocationTracker locationTracker;
	private LoadingDialogHelper loadingDialog;
	private SessionService sessionService;
	private AppStateManager settings;
	/**
	 * Set only by the one-argument constructor and never put in the arguments bundle, so an
	 * instance the framework rebuilds through the empty constructor has none.
	 */
	private String argument;
	private boolean visible;
    private SettingsService settingsService;
	
	public static PickUpButtonFragment2 newInstance(String argument) {
		Logger.debug("SONOPASSATO DA BUTTON FRAGMENT", "******************************");
		// Uses the field constructor rather than setArguments.
		return new PickUpButtonFragment2(argument);
	}
	
	public PickUpButtonFragment2() {
		
	}
	
	public PickUpButtonFragment2(String argument) {
		this.argument = argument;
	}
	
	public void setVisible(boolean visible) {
		Logger.debug("Hosettato Visible", ""+visible);
		this.visible = visible;
	}

    private class PickupClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            AnalyticsUtil.getInstance().trackEventWithoutValue("P2", "P2");
            // Ends the host activity when invoked; the receiver gets it together with the error
            // title and message.
            DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            };

            PickupResultReceiver receiver = new PickupResultReceiver(R.string.alert_error_title, R.string.splash_dialog_startup_error, finishListener);
            // notifyListener below hides this same loading dialog when the answer arrives.
            receiver.setListener(loadingDialog);
            PendingIntent callback = receiver.createPendingIntent(getActivity());
            // The answer is delivered to PickupResultReceiver through this pending intent.
            settingsService.fetchState(callback);
        }
    }

    class PickupResultReceiver extends DialogReceiver{
        public PickupResultReceiver(int titleResId, int messageResId, DialogInterface.OnClickListener finishListener) {
            super(titleResId,messageResId, finishListener );
        }

        @Override
        public void handleResponse(Context context, Intent intent){
            Bundle bundle =  intent.getExtras();
            // Unchecked cast: the "data" extra must hold a Map<String, Object>.
            Map<String, Object> newData = (Map<String,Object>)bundle.getSerializable("data");
            // Merges first, so isPickup below sees the state just fetched rather than the earlier
            // one.
            settings.update(newData);
            // If pick-up is already recorded, the dialog's button opens the drawer in a cleared
            // task; otherwise the QR scanner opens.
            if (settings.isPickup()) {
                DialogFactory.createResourceListenerDialog(context,R.string.alert_title_pickup_just_done, R.string.alert_message_pickup_just_done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goToDrawer();
                    }
                }
                ).show();
            } else { openQrScanner(); }
        }

        @Override
        public void notifyListener() {
            loadingDialog.hideDialog();
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_pick_up_button,  container,  false);
		pickUpButton = (Button) view.findViewById(R.id.pickUpButton);
		pickUpButton.setOnClickListener(new PickupClickListener());
		// Created together with the view; onStop stops its updates.
		locationTracker = new LocationTracker(getActivity(), 500.0F);
		loadingDialog = new LoadingDialogHelper(getActivity());
		sessionService = SessionService.getInstance(getActivity().getApplicationContext());
		settings = AppStateManager.getInstance(getActivity());
        settingsService = SettingsService.getInstance(getActivity());
		Drawable img = getResources().getDrawable(R.drawable.ritira_auto );
		// Puts the drawable to the left of the button text at its intrinsic size.
		pickUpButton.setCompoundDrawablesWithIntrinsicBounds( img, null, null, null);
		return view;
	}
	
	private void openQrScanner() {
		Intent scannerIntent = new Intent(getActivity(),
				PickupQrCodeActivity.class);
		startActivity(scannerIntent);
	}
	
	private void goToDrawer() {
		Intent drawerIntent = new Intent(getActivity(),
                DrawerActivity.class);
		// The drawer becomes the root of a new task, and the task's earlier activities are
		// cleared.
		drawerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(drawerIntent);
	}

    @Override
    public void onStop() {
        super.onStop();
        // locationTracker is only created in onCreateView, so it is null if the view was never built.
        if (locationTracker != null) {
            locationTracker.stopLocationUpdates();
        }
    }
	
}
