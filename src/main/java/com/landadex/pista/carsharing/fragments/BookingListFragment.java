/*
 * Lists the user's bookings and opens the detail screen for the one the user picks. On each resume
 * it shows the loading dialog and starts BookingListTask with a pending intent from a new
 * BookingReceiver. The receiver reads the serialized list from the response, builds one row per
 * booking and switches between the list and the empty-state container. onPause unregisters the
 * receiver. A row tap goes to onChoose, which finds the booking from the position of the tapped
 * view's parent.
 */
package com.landadex.pista.carsharing.fragments;

import android.support.v4.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AnalyticsUtil;
import com.landadex.pista.carsharing.LoadingDialogHelper;
import com.landadex.pista.carsharing.activity.BookingListActivityV2;
import com.landadex.pista.carsharing.activity.NextActiveBookingActivity;
import com.landadex.pista.carsharing.activity.callback.OnChooseListener;
import com.landadex.pista.carsharing.logging.DateUtils;
import com.landadex.pista.carsharing.model.BookingDetails;
import com.landadex.pista.carsharing.network.DialogReceiver;
import com.landadex.pista.carsharing.task.BookingListTask;

import java.util.List;

public class BookingListFragment extends Fragment implements OnChooseListener {

	private BookingReceiver bookingReceiver;
	private ListView bookingListView;
	private List<BookingDetails> bookings;
	private LoadingDialogHelper loadingDialog;

	public static BookingListFragment newInstance() {
		return new BookingListFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_list_booking,
				container, false);
		bookingListView = (ListView) rootView
				.findViewById(R.id.booking_listview);

		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AnalyticsUtil.getInstance().trackEventWithoutValue("N1", "start");
		
		// The dialog helper is built here, before onResume runs, because updateBookings calls
		// showLoading on it without a null check.
		loadingDialog = new LoadingDialogHelper(getActivity());
	}

	@Override
	public void onResume() {
		// Hides any dialog still showing from an earlier load before a new load starts.
		if(loadingDialog != null)
			loadingDialog.hideDialog();
		updateBookings(null, "");
		super.onResume();
	}

	@Override
	public void onPause() {
		// The receiver is null before the first load and may already be unregistered by showError,
		// so it is unregistered only when both checks pass.
		if (bookingReceiver != null && bookingReceiver.isRegistered())
			bookingReceiver.unregister(this.getActivity());
		super.onPause();
	}

	 @Override
	 public void onChoose(View v) {
		 // The position comes from v's parent, so v must be a direct child of the row's root view.
		 // bookings must already be filled by handleResponse, which sets the list before any row
		 // can be tapped.
		 int position =
	 bookingListView.getPositionForView((View)v.getParent());
		 BookingDetails book = bookings.get(position);
		 Intent intent = new
		 Intent(this.getActivity(),NextActiveBookingActivity.class);
		 Bundle bundle = new Bundle();
		 // The whole booking is passed as a Serializable extra under the key bookingDetails.
		 bundle.putSerializable("bookingDetails", book);
		 intent.putExtras(bundle);
		 startActivity(intent);
	 }

	/**
	 * Loads the active bookings, which BookingReceiver lists; the arguments are not used. The
	 * invoice screen hosts this fragment only for its layout and fills the list itself.
	 */
	public void updateBookings(BookingDetails booking, String label) {
		if (getActivity() instanceof BookingListActivityV2)
			return;
		// Each load gets a new receiver, which replaces the previous one in the field that onPause
		// checks.
		bookingReceiver = new BookingReceiver();
		bookingReceiver.listFragment = this;
		loadingDialog.showLoading();
		// The pending intent carries the task's result back to this receiver.
		new BookingListTask(bookingReceiver.createPendingIntent(getActivity()), getActivity()).doExecute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Callbacks driven by DialogReceiver. notifyListener hides the loading dialog, showError only
	 * unregisters, and handleResponse rebuilds the list.
	 */
	private class BookingReceiver extends DialogReceiver {
		
		BookingListFragment listFragment; 

		@Override
		public void notifyListener() {
				listFragment.loadingDialog.hideDialog();
		}

		@Override
		public void showError(Context context, Intent response) {
			// On error the list and the empty-state container stay as they were.
			unregister(context);
		}

		@Override
		public void handleResponse(Context context, Intent response) {
			// If an earlier response showed the empty state, this brings the list back before the
			// new data is bound. On the first response bookings is still null, so the check is
			// skipped.
			if(listFragment.bookings != null && listFragment.getView().findViewById(R.id.ll_conteiner_no_booking_list).getVisibility() == View.VISIBLE){
				listFragment.getView().findViewById(R.id.ll_conteiner_no_booking_list).setVisibility(View.GONE);
				listFragment.bookingListView.setVisibility(View.VISIBLE);
			}
			// The bookings arrive as a serialized List under the extra data.
			listFragment.bookings = readBookings(response);
			// One row a booking: deposit, dates, plate (or "unassigned") and code. A tapped row is
			// handed to onChoose through its first view, whose parent is the row.
			listFragment.bookingListView.setAdapter(new ArrayAdapter<BookingDetails>(context, 0, listFragment.bookings) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// A new row is inflated on every call. convertView is not reused.
					View row = LayoutInflater.from(getContext()).inflate(R.layout.booking_list_item, parent, false);
					BookingDetails b = getItem(position);
					((TextView) row.findViewById(R.id.txt_deposit)).setText(b.getDeposit().getName());
					((TextView) row.findViewById(R.id.txt_time)).setText(DateUtils.formatRange(b.getDataStart(), b.getDataEnd()));
					((TextView) row.findViewById(R.id.txt_vehicle_type)).setText(b.getVehicle() == null
							? getContext().getString(R.string.unassigned_plate) : b.getVehicle().getNumberPlate());
					((TextView) row.findViewById(R.id.txt_tariffe_total)).setText(Long.toString(b.getCodeBooking()));
					return row;
				}
			});
			listFragment.bookingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
					// txt_deposit is passed so that onChoose's getParent lands on the row itself.
					listFragment.onChoose(row.findViewById(R.id.txt_deposit));
				}
			});
			// An empty list hides the ListView and shows the no-booking container, which the check
			// above undoes on a later non-empty response.
			if(listFragment.bookings.isEmpty()){
				listFragment.bookingListView.setVisibility(View.GONE);
				listFragment.getView().findViewById(R.id.ll_conteiner_no_booking_list).setVisibility(View.VISIBLE);
			}
		}

		private List<BookingDetails> readBookings(Intent response) {
			return (List<BookingDetails>) response
					.getSerializableExtra("data");
		}
		
	}
}
