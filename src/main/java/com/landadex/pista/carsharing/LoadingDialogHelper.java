/*
 * Wraps one reusable spinner dialog that shows either a loading message or a checking-position
 * message. Both texts are read once, in the constructor.
 */
package com.landadex.pista.carsharing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.targatelematics.whitelabel.carsharing.R;

public class LoadingDialogHelper {

	private ProgressDialog dialog;
	private String loadingText;
	private String checkingPositionText;

	public LoadingDialogHelper(Context context) {
		dialog = new ProgressDialog(context, AlertDialog.THEME_HOLO_LIGHT);
		loadingText = context.getString(R.string.label_loading);
		checkingPositionText = context.getString(R.string.label_checking_your_position);
		
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setIndeterminate(true);
		dialog.setProgressPercentFormat(null);
		dialog.setProgressNumberFormat(null);
		// The back key cannot dismiss the dialog; only hideDialog closes it.
		dialog.setCancelable(false);
	}
	
    public void showLoading() {
		dialog.setMessage(loadingText);
    	dialog.show();
    }
	
    public void showCheckingPosition() {
		dialog.setMessage(checkingPositionText);
    	dialog.show();
    }

	public void hideDialog() {
		dialog.dismiss();
		// The message is reset to the loading text after dismissal, so the default text is back in
		// place for the next show.
		dialog.setMessage(loadingText);
	}
}
