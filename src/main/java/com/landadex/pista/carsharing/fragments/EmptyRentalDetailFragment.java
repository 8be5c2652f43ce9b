/*
 * Placeholder rental pane that inflates the empty rental layout. Both setRental and fillViews do
 * nothing, so the layout never changes after it is inflated.
 */
package com.landadex.pista.carsharing.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.RentalDetail2;

public class EmptyRentalDetailFragment extends RentalDetailBaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		/* no noleggio so mostro empty layout */
		return inflater.inflate(R.layout.dettaglio_noleggio_vuoto, container, false);
	}

	/**
	 * The rental is discarded. Nothing is stored or shown.
	 */
	@Override
	public void setRental(RentalDetail2 rental) {
	}

	@Override
	protected void fillViews(View view) {
	}

}
