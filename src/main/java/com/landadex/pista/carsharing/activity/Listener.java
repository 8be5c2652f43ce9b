/*
 * Callback interface with a single no-argument method, onFinished, returning nothing.
 */
package com.landadex.pista.carsharing.activity;

public interface Listener {
	
	void onFinished();
	
}
