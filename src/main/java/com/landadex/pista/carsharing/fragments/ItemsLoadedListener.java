package com.landadex.pista.carsharing.fragments;

import java.util.List;

import com.landadex.pista.carsharing.helper.ErrorDisplayable;

/**
 * Receives the registration form's validation errors in a single list after every change.
 */
public interface ItemsLoadedListener {
	
	public void onFormChanged(List<ErrorDisplayable> errors);

}
