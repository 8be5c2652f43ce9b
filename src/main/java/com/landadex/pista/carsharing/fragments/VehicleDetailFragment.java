/*
 * Shows a vehicle's plate and levels, or -- when no vehicle is set. setVehicle stores the vehicle
 * and refreshes the view if it exists, and onCreateView fills from the stored vehicle, so the
 * vehicle may arrive at any point.
 */
package com.landadex.pista.carsharing.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.model.Veicolo;

public class VehicleDetailFragment extends VehicleDetailBaseFragment {
	
	private Veicolo vehicle;

	public VehicleDetailFragment() {
		
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.dettaglio_veicolo, container, false);
		
		// getView is null during onCreateView, so the new root is filled directly.
		fillViews(rootView);
		
		return rootView;
	}
	
	@Override
	protected void fillViews(View v) {
		// The view is null when setVehicle comes first. The stored vehicle is shown at creation.
		if(v != null){
			TextView targaView = (TextView) v.findViewById(R.id.plate);
			TextView livelliView = (TextView) v.findViewById(R.id.levels);
			
			if(vehicle != null) {
				targaView.setText(vehicle.getFormattedTarga());
				livelliView.setText(vehicle.getLivelliAsFormattedString());
			}
			else{
				targaView.setText("--");
				livelliView.setText("--");
			}
		}
	}

	@Override
	public void setVehicle(Veicolo vehicle) {
		this.vehicle = vehicle;
		fillViews(getView());
	}
}
