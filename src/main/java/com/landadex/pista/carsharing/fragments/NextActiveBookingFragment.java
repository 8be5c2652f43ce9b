/*
 * Shows one booking's code, dates, deposit, destination, plate, ZTL flag and fuel or range, and
 * hosts a child button fragment: a pick-up button when this is the current booking with a vehicle,
 * otherwise a back button. The booking comes in serialized through the arguments and is read in
 * onCreate. Views are bound in onCreateView and filled in onActivityCreated, and updateBooking
 * repaints them for a booking returned by the map screen. Display settings from AppStateManager
 * decide whether the destination, ZTL, range and fuel rows show. Deleting goes through a confirm
 * dialog and DeleteBookingTask, then BookingReceiver clears the current booking and StateReceiver
 * refreshes the state before restarting the drawer.
 */
package com.landadex.pista.carsharing.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AnalyticsUtil;
import com.landadex.pista.carsharing.AppStateManager;
import com.landadex.pista.carsharing.LoadingDialogHelper;
import com.landadex.pista.carsharing.StyledAlertBuilder;
import com.landadex.pista.carsharing.activity.CreateBookingActivity;
import com.landadex.pista.carsharing.activity.DrawerActivity;
import com.landadex.pista.carsharing.activity.GmapActivity;
import com.landadex.pista.carsharing.logging.DateUtils;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.model.Autorizzazione;
import com.landadex.pista.carsharing.model.BookingDetails;
import com.landadex.pista.carsharing.model.RentalDetail;
import com.landadex.pista.carsharing.network.DialogReceiver;
import com.landadex.pista.carsharing.network.ResponseReceiver;
import com.landadex.pista.carsharing.network.SettingsService;
import com.landadex.pista.carsharing.task.DeleteBookingTask;

import java.util.HashMap;
import java.util.Map;

public class NextActiveBookingFragment extends Fragment implements View.OnClickListener {
	/**
	 * Set in onAttach only when the host activity implements BookingActionListener; otherwise it
	 * stays null.
	 */
	private BookingActionListener callbacks;
	/**
	 * Replaced by updateBooking, so each later repaint and click reads the newest booking.
	 */
	private BookingDetails booking;
    private Button createButton;
	private TextView pickupDateText;
	private TextView returnDateText;
    private TextView depositText;
	private TextView bookingCode;
	private TextView destinationText;
    private ImageView modifyImage;
	private ImageView goToMapImage;
	private ImageView deleteImage;
	private TextView modifyButton;
    private TextView deleteLabel;
    private TextView goToMapLabel;
	private TextView plateText;
    private TextView titleText;
	private LoadingDialogHelper loadingDialog;
	/**
	 * The child button fragment last committed; it starts null, so the first swap always commits.
	 */
	private Fragment currentFragment;
	/**
	 * Reassigned on every showPickUpFragment call, even when swapButtonFragment keeps the instance
	 * already shown.
	 */
	private PickUpButtonFragment2 pickUpFragment;
	private TextView fuelText;
	private TextView approvalTitle;
	private CheckBox ztlCheckBox;
    private TextView fuelLabel;
    private TextView destinationLabel;
	
	public static NextActiveBookingFragment newInstance(
			BookingDetails bookingDetails) {
		NextActiveBookingFragment fragment = new NextActiveBookingFragment();
		Bundle args = new Bundle();
		// BookingDetails must be Serializable to go into the Bundle; the arguments outlive
		// recreation, so a rebuilt fragment reads the same booking in onCreate.
		args.putSerializable("booking", bookingDetails);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The framework rebuilds the fragment through this constructor; the booking comes from the
	 * arguments that newInstance sets.
	 */
	public NextActiveBookingFragment() {
	}

	/**
	 * The booking is held in this field from the arguments on; every screen refresh reads from it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		booking = (BookingDetails) getArguments().getSerializable("booking");
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The container is passed only for layout parameters; with attachToRoot false, the
		// framework attaches the returned view itself.
		View view = inflater.inflate(R.layout.activity_next_active_booking, container, false);
        // Reads booking, so it relies on onCreate having run first, which the fragment lifecycle
        // guarantees.
        bindTitle(view);
		bookingCode = (TextView) view.findViewById(R.id.txt_active_booking_prn);
        goToMapLabel = (TextView) view.findViewById(R.id.lbl_btn_go_to_map);
		pickupDateText = (TextView) view.findViewById(R.id.txt_data_ritiro);
		returnDateText = (TextView) view.findViewById(R.id.txt_data_consegna);
        depositText = (TextView) view.findViewById(R.id.txt_deposito);
        titleText = (TextView) view.findViewById(R.id.txt_title_next_active_booking);
		plateText = (TextView) view.findViewById(R.id.txt_targa);
        createButton = (Button) view.findViewById(R.id.btn_create_booking);
		modifyButton = (TextView) view.findViewById(R.id.txt_btn_modify_booking);
        ztlCheckBox = (CheckBox)view.findViewById(R.id.chk_booking_detail);
		fuelText = (TextView) view.findViewById(R.id.txt_carburante);
        fuelLabel = (TextView) view.findViewById(R.id.label_carburante);
        destinationLabel = (TextView) view.findViewById(R.id.label_destinazione);
        destinationText = (TextView) view.findViewById(R.id.txt_destinazione);

        // INVISIBLE hides these rows but keeps their space in the layout, unlike GONE.
        if (!AppStateManager.getInstance(getActivity()).loadContextApp().getDisplaySettings().getDestinationSelectionEnabled() ) {
            destinationLabel.setVisibility(View.INVISIBLE);
            destinationText.setVisibility(View.INVISIBLE);
        }
        if(!AppStateManager.getInstance(getActivity()).loadContextApp().getDisplaySettings().getShowZtlOption()){
            ztlCheckBox.setVisibility(View.INVISIBLE);
        }
		goToMapImage = (ImageView) view.findViewById(R.id.gotomap_image);
        modifyImage = (ImageView) view.findViewById(R.id.modify_image);
        deleteImage = (ImageView) view.findViewById(R.id.delete_image);
        deleteLabel = (TextView) view.findViewById(R.id.txt_btn_delete_booking);
		// Only these three icons use this fragment as click listener; onClick tells them apart by
		// id.
		deleteImage.setOnClickListener(this);
		goToMapImage.setOnClickListener(this);
        modifyImage.setOnClickListener(this);
        AnalyticsUtil.getInstance().trackEventWithoutValue("N", "N");
        // Needs deleteLabel, whose text colours it copies, so it must come after that view is
        // bound.
        updateModifyButton();
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	

	}

    /**
     * Any authorization object disables modifying, whatever its state. Enabled again, the label
     * takes back the colour of the delete label beside it.
     */
    public void updateModifyButton() {
        if (booking.getAutorizzazione() != null){
            modifyButton.setEnabled(false);
            modifyButton.setTextColor(getActivity().getResources().getColor(R.color.main_color_disabled));
        } else {
            modifyButton.setEnabled(true);
            modifyButton.setTextColor(deleteLabel.getTextColors());

        }
    }


    /**
     * Starts from the plain active-booking title, and an authorization that is either pending or
     * approved replaces it; any other state keeps the plain title. approvalTitle and titleText are
     * the same view, so whichever sets text last wins.
     */
    public void bindTitle(View view){
        approvalTitle = (TextView) view.findViewById(R.id.txt_title_next_active_booking);
        Autorizzazione authorization = booking.getAutorizzazione();
        approvalTitle.setText(R.string.title_active_booking);
        if (authorization != null){
            if (authorization.isDaAutorizzare()) {
                approvalTitle.setText(R.string.title_active_booking_needs_approval);
            } else if(authorization.isAutorizzata()){
                approvalTitle.setText(R.string.title_active_booking_approved);
            }

        }

    }


    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Compares the values, so two equal Long objects match and no stored booking matches none.
		// The pick-up button appears only for the stored current booking, and only once a vehicle
		// is assigned.
		if (booking.getCodeBooking().equals(AppStateManager.getInstance(getActivity()).getBookingId()) && booking.getVehicle()!=null) {
			showPickUpFragment();
            // Overwrites the approval title that bindTitle set in onCreateView, because titleText
            // is the same view.
            titleText.setText(R.string.sub_title_next_booking);

        } else {
			showBackButtonFragment();
		}

		bookingCode.setText(Long.toString(booking.getCodeBooking()));
		pickupDateText.setText(DateUtils.formatDateTime(booking.getDataStart()));
		returnDateText.setText(DateUtils.formatDateTime(booking.getDataEnd()));
		// The deposit is read without a null check, so every booking shown here must carry one.
		depositText.setText(booking.getDeposit().getName());
		destinationText.setText(booking.getDestinazione() != null ? booking.getDestinazione().toString() : "");
		// Created here and not earlier, because it needs the activity; confirmDelete and
		// BookingReceiver both use it.
		loadingDialog = new LoadingDialogHelper(getActivity());
        // The checkbox only displays the vehicle's ZTL flag; the modify click later reads it back.
        ztlCheckBox.setEnabled(false);

        // Range wins over fuel level when both settings are on: a vehicle with 120 km of range
        // shows "120 km" even if fuel display is enabled. With only fuel enabled, a level of 40
        // shows "40 %". With no vehicle, both rows are hidden whatever the settings.
        if (booking.getVehicle() !=null && AppStateManager.getInstance(getActivity()).loadContextApp().getDisplaySettings().getShowRangeKmIndicator()) {
            fuelLabel.setText(R.string.label_autonomia);
            fuelText.setText(booking.getVehicle().getKmAutonomia().toString() + " km");
        } else if (booking.getVehicle() != null && AppStateManager.getInstance(getActivity()).loadContextApp().getDisplaySettings().getFuelLevelIndicator()){
            fuelLabel.setText(R.string.label_livelloCarburante);
            fuelText.setText(booking.getVehicle().getLivelloCarburante().toString() + " %");
        } else {
            fuelLabel.setVisibility(View.INVISIBLE);
            fuelText.setVisibility(View.INVISIBLE);
        }



		// A vehicle with an empty plate counts as unassigned, and then the ZTL box and the modify
		// icon are left untouched.
		if (booking.getVehicle() == null || "".equals(booking.getVehicle().getNumberPlate())) {
			plateText.setText(getResources().getString(R.string.unassigned_plate));

        }
		else {
			plateText.setText(booking.getVehicle().getNumberPlate());
            ztlCheckBox.setChecked(booking.getVehicle().isZtl());
            // Once a plate is shown, the modify icon is disabled and no longer delivers clicks, so
            // the modify branch of onClick cannot run.
            modifyImage.setEnabled(false);

        }
	}
	
	private void showBackButtonFragment() {
		swapButtonFragment(BackButtonFragment.newInstance(""));
	}
	
	private void showPickUpFragment() {
		pickUpFragment = PickUpButtonFragment2.newInstance("");
		pickUpFragment.setVisible(booking.getVehicle() != null);
		swapButtonFragment(pickUpFragment);
	}
	
	// Replaces the button fragment only when its type changes
	private void swapButtonFragment(Fragment newFragment) {
		// Classes are compared by simple name. Pick-up followed by pick-up keeps the shown
		// instance and drops the new one, while back followed by pick-up commits the new one.
		if (currentFragment == null || !currentFragment.getClass().getSimpleName().equals(newFragment.getClass().getSimpleName())) {
			FragmentTransaction fragTransaction =  getFragmentManager().beginTransaction();
	        fragTransaction.replace(R.id.pickUpOrDropOffButtonFragment_ll, newFragment, "buttonFragment");
	        fragTransaction.commit();
	        currentFragment = newFragment;
	    }
	}
	
	@Override
	public void onAttach(Activity activity) {
		try {
			// A host that does not implement the interface is only logged, and the fragment
			// carries on with callbacks null.
			callbacks = (BookingActionListener) activity;
		} catch (ClassCastException e) {
			Logger.debug("ERROR", "Must implement interface");
		}
		super.onAttach(activity);
	}


    public void onClick(View v) {
        switch(v.getId()){
            case R.id.delete_image:
                confirmDelete();
                break;
            case R.id.gotomap_image:
                Intent goToMapIntent = new Intent(getActivity(),
                        GmapActivity.class);
                Bundle mapBundle = new Bundle();
                // The map screen gets the booking id, deposit and vehicle. Because the fragment
                // starts it for a result, its answer comes back to onActivityResult here.
                mapBundle.putLong("bookingId", booking.getCodeBooking());
                mapBundle.putSerializable("deposit", booking.getDeposit());
                mapBundle.putSerializable("vehicle", booking.getVehicle());
                goToMapIntent.putExtras(mapBundle);
                startActivityForResult(goToMapIntent, 6);
                break;
            case R.id.modify_image:
                Intent modifyIntent = new Intent(getActivity(), CreateBookingActivity.class);
                Bundle extras = new Bundle();
                extras.putLong("globalIdBooking", booking.getCodeBooking());
                extras.putString("data_start", booking.getDataStart());
                extras.putString("data_end", booking.getDataEnd());
                extras.putSerializable("deposit", booking.getDeposit());
                // Passes the box's state, which mirrors the vehicle's ZTL flag only when a plate
                // was assigned.
                extras.putBoolean("isZtl", ztlCheckBox.isChecked());
                modifyIntent.putExtras(extras);
                // Started without a result, so changes made there do not reach this fragment
                // through onActivityResult.
                startActivity(modifyIntent);

        }

    }

    private void confirmDelete(){
        // Cancel only dismisses the dialog; confirming starts the delete.
        final StyledAlertBuilder alertBuilder = new StyledAlertBuilder(getActivity());
        alertBuilder.setTitle("Conferma");
        alertBuilder.setMessage("Confermi la cancellazione della prenotazione?");
        alertBuilder.setPositiveButton("Confermo", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BookingReceiver receiver = new BookingReceiver();
                // The loading dialog is shown before the task starts. BookingReceiver.notifyListener
                // hides it.
                DeleteBookingTask task = new DeleteBookingTask(receiver.createPendingIntent(getActivity()), getActivity(), booking.getCodeBooking(), AppStateManager.getInstance(getActivity()).getBookingCode());
                loadingDialog.showLoading();
                AnalyticsUtil.getInstance().trackScreen("PR2");
                task.doExecute();
            }
        }).setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();

    }
	
	/**
	 * Must run while the view exists, since it writes to the bound views and calls getView. It
	 * repeats the button choice and field filling of onActivityCreated but leaves the code and
	 * fuel rows as they were. Because bindTitle runs last, the approval title replaces the
	 * next-booking subtitle.
	 */
	public void updateBooking(BookingDetails booking, String label) {
		this.booking = booking;
		if (this.booking.getCodeBooking().equals(AppStateManager.getInstance(getActivity()).getBookingId()) && this.booking.getVehicle()!=null) {
			showPickUpFragment();
		} else {
			showBackButtonFragment();
		}
		pickupDateText.setText(DateUtils.formatDateTime(this.booking.getDataStart()));
		returnDateText.setText(DateUtils.formatDateTime(this.booking.getDataEnd()));
        depositText.setText(this.booking.getDeposit().getName());
	    destinationText.setText(this.booking.getDestinazione() != null ? this.booking.getDestinazione().toString() : "");

		if (this.booking.getVehicle() == null || "".equals(this.booking.getVehicle().getNumberPlate())) {
			plateText.setText(getResources().getString(R.string.unassigned_plate));
		}
		else {
            // For a booking without a plate, the ZTL box and modify icon keep whatever state the
            // previous booking left.
            ztlCheckBox.setChecked(this.booking.getVehicle().isZtl());
            plateText.setText(booking.getVehicle().getNumberPlate());
            modifyImage.setEnabled(false);
		}
        updateModifyButton();
        bindTitle(getView());
	}
	
	/**
	 * Declares no methods; onAttach only checks that the host implements it.
	 */
	public interface BookingActionListener {

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than cancelled is expected to carry the updated booking under "data".
		// Only the map screen is started for a result here.
		if (resultCode != Activity.RESULT_CANCELED) {
			// This local shadows the field; updateBooking then stores it.
			BookingDetails booking = (BookingDetails) data.getSerializableExtra("data");
			updateBooking(booking, "");
		}	
	}

    /**
     * On success the cancelled booking stops being the current one, and the rental id the answer
     * carries (none, for a booking) becomes the current rental; then the server's state names the
     * booking still held, and DrawerActivity restarts on view 0 in a fresh task, clearing the back
     * stack.
     */
    private class BookingReceiver extends DialogReceiver {
        @Override
        public void notifyListener() {
            loadingDialog.hideDialog();
        }

        @Override
        public void handleResponse(Context context, Intent intent){
            RentalDetail detail = (RentalDetail)intent.getSerializableExtra("data");
            Map<String,Object> data = new HashMap<String, Object>();
            // A rental id of 0 or less is stored as null, so 0 clears the current rental and 42
            // makes rental 42 current.
            data.put("idRental", detail.getRentalId() > 0 ? detail.getRentalId() : null);
            // The deleted booking stops being the current one.
            data.put("idBooking", null);
            AppStateManager.getInstance(getActivity())
                    .update(data);
            // The server's state names the booking still held, if any, before the drawer opens.
            SettingsService.getInstance(getActivity()).fetchState(new StateReceiver().createPendingIntent(getActivity()));
        }

        @Override
        public void showError(Context context, Intent intent){
            Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Updates the session from the server's state, then opens the drawer. A failure is logged and
     * opens the drawer with the state held.
     */
    private class StateReceiver extends ResponseReceiver {
        @Override
        @SuppressWarnings("unchecked")
        public void handleResponse(Context context, Intent intent) {
            // The server's state map is merged into the session before the drawer opens.
            AppStateManager.getInstance(context).update((Map<String, Object>) intent.getSerializableExtra("data"));
            showDrawer(context);
        }

        @Override
        public void showError(Context context, Intent intent) {
            super.showError(context, intent);
            showDrawer(context);
        }

        private void showDrawer(Context context) {
            // Unregisters before leaving, on both the success path and the error path.
            unregister(context);
            Intent drawerIntent = new Intent(context,
                    DrawerActivity.class);
            drawerIntent
                    .putExtra("START_VIEW", 0);
            drawerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Uses the fragment's startActivity, so the fragment must still be attached when the
            // state answer arrives.
            startActivity(drawerIntent);
        }
    }
	
}
