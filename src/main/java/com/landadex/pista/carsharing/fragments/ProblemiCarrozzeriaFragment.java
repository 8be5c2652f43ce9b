/*
 * Shows six toggles, one for each body area: rear, side and front on the left and on the right.
 * getDamages copies their checked states into a new ProblemiCarrozzeria each time it is called.
 */
package com.landadex.pista.carsharing.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.model.ProblemiCarrozzeria;

public class ProblemiCarrozzeriaFragment extends android.support.v4.app.Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_problemi_carrozzeria, container, false);
	}
	
	/**
	 * Works only while the view exists, between onCreateView and the view's destruction, since
	 * getView() is null outside that span. Each toggle id maps to one setter, center meaning the
	 * side panel, and an unchecked toggle gives false. Each call returns a fresh object, so later
	 * toggle changes do not alter one already returned.
	 */
	public ProblemiCarrozzeria getDamages(){
		ProblemiCarrozzeria problemiCarrozzeria = new ProblemiCarrozzeria();
		boolean isChecked;
		ToggleButton toggleButton = (ToggleButton) getView().findViewById(R.id.rear_left_problem_toggle);
		isChecked = toggleButton.isChecked();
		problemiCarrozzeria.setPosterioreSinistra(isChecked);
		toggleButton = (ToggleButton) getView().findViewById(R.id.center_left_problem_toggle);
		isChecked = toggleButton.isChecked();
		problemiCarrozzeria.setLateraleSinistra(isChecked);
		toggleButton = (ToggleButton) getView().findViewById(R.id.front_left_problem_toggle);
		isChecked = toggleButton.isChecked();
		problemiCarrozzeria.setAnterioreSinistra(isChecked);
		toggleButton = (ToggleButton) getView().findViewById(R.id.rear_right_problem_toggle);
		isChecked = toggleButton.isChecked();
		problemiCarrozzeria.setPosterioreDestra(isChecked);
		toggleButton = (ToggleButton) getView().findViewById(R.id.center_right_problem_toggle);
		isChecked = toggleButton.isChecked();
		problemiCarrozzeria.setLateraleDestra(isChecked);
		toggleButton = (ToggleButton) getView().findViewById(R.id.front_right_problem_toggle);
		isChecked = toggleButton.isChecked();
		problemiCarrozzeria.setAnterioreDestra(isChecked);
		return problemiCarrozzeria;
	}
}
