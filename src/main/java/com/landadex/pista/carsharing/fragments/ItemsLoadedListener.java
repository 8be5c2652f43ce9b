package com.landadex.pista.carsharing.fragments;

import java.util.List;

import com.landadex.pista.carsharing.helper.ErrorDisplayable;

/**
 * Receives the loaded items in a single list when loading ends.
 */
public interface ItemsLoadedListener {
	
	public void onItemsLoaded(List<ErrorDisplayable> items);

}
