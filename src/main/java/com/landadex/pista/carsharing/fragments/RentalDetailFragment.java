/*
 * Shows a running rental's CO2 saved, start time, distance and elapsed time, with an info button
 * that opens a CO2 dialog. setRental stores the rental and refreshes the view if one exists, and
 * onCreateView fills from whatever is stored. That way the rental can arrive before or after the
 * view is built.
 */
package com.landadex.pista.carsharing.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AppStateManager;
import com.landadex.pista.carsharing.DialogFactory;
import com.landadex.pista.carsharing.RentalDetail2;
import com.landadex.pista.carsharing.logging.Logger;

public class RentalDetailFragment extends RentalDetailBaseFragment {

	private RentalDetail2 rental;
	private AppStateManager manager;
	private ImageButton co2InfoButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		manager = AppStateManager.getInstance(getActivity()
				.getApplicationContext());

		View rootView = inflater.inflate(R.layout.dettaglio_noleggio, container, false);
		
		co2InfoButton = (ImageButton) rootView.findViewById(R.id.co2_info_button);
		co2InfoButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showCo2Info();
			}
		});

		// Filling at creation shows a rental that was passed in before the view existed.
		fillViews(rootView);
		return rootView;
	}
	
	@Override
	protected void fillViews(View v) {
		// The view is null when setRental comes before onCreateView. The rental is then shown at
		// creation.
		if(v != null){
			Logger.debug("CarSharing", "dettaglioNoleggioFragment inCorso");
			
			// Without a rental, the views keep whatever the layout gives them.
			if(rental != null) {
				TextView co2SavedView = (TextView) v.findViewById(R.id.co2_saved);
				// A null CO2 value shows the empty-value string, and getCo2Text is not called.
				if(rental.getCo2Saved() != null)
					co2SavedView.setText(rental.getCo2Text());
				else
					co2SavedView.setText(R.string.dettaglio_noleggio_empty_value);
				
				((TextView) v.findViewById(R.id.start_of_mission)).setText(rental.getStartDateText());
				((TextView) v.findViewById(R.id.driven)).setText(rental.getDistanceText());
				((TextView) v.findViewById(R.id.passed)).setText(rental.getRentalTimeText());
			}
		}
	}

	@Override
	public void setRental(RentalDetail2 rental) {
		this.rental = rental;
		fillViews(getView());
	}
	
	protected void showCo2Info() {
		Logger.debug("CarSharing", "Apro co2InfoActivity");
		// A new dialog is built against the activity on every tap.
		DialogFactory.createCo2AlertDialog(getActivity()).show();
	}
}
