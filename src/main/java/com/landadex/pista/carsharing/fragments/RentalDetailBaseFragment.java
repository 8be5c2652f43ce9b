/*
 * Shared type for rental detail panes, so a host can swap one subclass for another and pass a
 * rental through setRental. fillViews writes the stored rental into the view it is given.
 */
package com.landadex.pista.carsharing.fragments;

import android.support.v4.app.Fragment;
import android.view.View;

import com.landadex.pista.carsharing.RentalDetail2;

public abstract class RentalDetailBaseFragment extends Fragment {

	public abstract void setRental( RentalDetail2 rental);

	
	protected abstract void fillViews(View v); 

	
}
