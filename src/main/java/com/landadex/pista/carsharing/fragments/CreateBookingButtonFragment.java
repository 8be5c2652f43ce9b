/*
 * Shows a single button, built from the pick-up button layout and labelled with
 * title_create_booking, that opens CreateBookingActivity. The result goes back to the hosting
 * activity under request code 50.
 */
package com.landadex.pista.carsharing.fragments;

import android.support.v4.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.activity.CreateBookingActivity;

public class CreateBookingButtonFragment extends Fragment implements OnClickListener {

	
	private String label;
	/**
	 * Static, so it holds the label of the most recent instance built with a label and is shared
	 * by all instances.
	 */
	private static String savedLabel;
	
	public static CreateBookingButtonFragment newInstance(String buttonLabel) {
		return new CreateBookingButtonFragment(buttonLabel);
	}
	
	public CreateBookingButtonFragment() {
	}
	
	public CreateBookingButtonFragment(String label) {
		this.label = label;
		savedLabel = label;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_pick_up_button, container, false);
		Button createButton = (Button) rootView.findViewById(R.id.pickUpButton);
		createButton.setText(R.string.title_create_booking);
		createButton.setOnClickListener(this);
		return rootView;
	}


	@Override
	public void onClick(View v) {
		Intent intent = new Intent(getActivity(), CreateBookingActivity.class);
		// Because this is started from the activity and not the fragment, the result reaches the
		// activity's onActivityResult with request code 50, not this fragment's.
		getActivity().startActivityForResult(intent, 50);
	}
	
}
