/*
 * Callback that passes the chosen View to the registered listener.
 */
package com.landadex.pista.carsharing.activity.callback;

import android.view.View;

public interface OnChooseListener {
	
	public void onChoose(View v);

}
