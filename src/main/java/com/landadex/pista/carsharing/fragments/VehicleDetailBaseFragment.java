/*
 * Shared type for vehicle detail panes, so a host can swap one subclass for another and pass a
 * vehicle through setVehicle. fillViews writes the stored vehicle into the view it is given.
 */
package com.landadex.pista.carsharing.fragments;

import android.support.v4.app.Fragment;
import android.view.View;

import com.landadex.pista.carsharing.model.Veicolo;

public abstract class VehicleDetailBaseFragment extends Fragment {

	public abstract void setVehicle( Veicolo vehicle);

	
	protected abstract void fillViews(View v); 

	
}
