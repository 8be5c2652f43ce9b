package com.landadex.pista.carsharing.fragments;

import android.support.v4.a.i;
import android.view.View;

import com.landadex.pista.carsharing.model.Veicolo;

/**
 * Common parent so either vehicle detail fragment can receive a vehicle through setVehicle.
 */
public abstract class VehicleDetailBaseFragment extends i {

	public abstract void setVehicle( Veicolo vehicle);

	
	protected abstract void fillViews(View v); 

	
}
