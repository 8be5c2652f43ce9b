/*
 * Abstract screen where the user types a plate number, forced to upper case as it is typed. On
 * confirm the text is read and, if accepted, the subclass's onPlateConfirmed runs and the soft
 * keyboard is hidden. Subclasses build a PendingIntent through buildPendingIntent. Its receiver
 * logs Q1/confirm with value 1 on success or 0 on error, then passes the intent to handleResult or
 * to the base error dialog. onCreate must run before buildPendingIntent, which uses the helper and
 * session fields set there.
 */
package com.landadex.pista.carsharing.activity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AnalyticsUtil;
import com.landadex.pista.carsharing.network.DialogReceiver;

import java.util.Map;

public abstract class InputTargaActivity extends BaseActivity {

    protected String plateNumber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_input_targa);

        EditText plateField = (EditText) findViewById(R.id.plate_number);
        // AllCaps rewrites letters at input time, so the value read on confirm is already upper
        // case.
        plateField.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        // Kept in the field because buildPendingIntent hands helper directly to the receiver as
        // its listener.
        helper = getHelper();
    }

    /**
     * Returns the field text and clears any earlier error. When isValidPlate rejects the text, the
     * targa_non_valida message is shown on the field and null is returned.
     */
    private String readPlateNumber() {
        EditText targaText = (EditText) findViewById(R.id.plate_number);

        String targa = targaText.getText().toString();
        if (isValidPlate(targa)) {
            targaText.setError(null);
        } else {
            targaText.setError(getString(R.string.targa_non_valida));
            return null;
        }

        return targa;
    }

    private boolean isValidPlate(String targa) {
        return true;
    }

    public void onCancelButtonClick(View v) {
        AnalyticsUtil.getInstance().trackEventWithoutValue("Q1", "cancel");
        finish();
    }

    public void onConfirmButtonClick(View v) {
        plateNumber = readPlateNumber();
        // Null means the plate was rejected, so nothing is confirmed and the keyboard stays open
        // for correction.
        if (plateNumber != null) {
            onPlateConfirmed();
            hideKeyboard();
        }
    }

    private void hideKeyboard() {
        //hide keyboard
        View view = getCurrentFocus();
        // Without a focused view there is no window token to hide the keyboard from, so the call
        // is skipped.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Null maps are skipped, and the session's error codes are applied only when present. layoutId
     * and errorListener are accepted, but only titleId, messageId and the default handler reach
     * DialogReceiver.
     */
    protected PendingIntent buildPendingIntent(String action, int layoutId, int titleId, int messageId,
                                               Map<String, Integer> errorMessages,
                                               Map<String, Pair<String, String>> errorPairs,
                                               DialogInterface.OnClickListener defaultSelectionHandler,
                                               DialogInterface.OnClickListener errorListener) {
        ConfirmPendingAction cpa = new ConfirmPendingAction(layoutId, titleId, messageId, defaultSelectionHandler, errorListener);

        if (errorMessages != null) {
            cpa.setErrorMessages(errorMessages);
        }
        if (session.getErrorCodes() != null) {
            cpa.setErrorCodes(session.getErrorCodes());
        }
        if (errorPairs != null) {
            cpa.setErrorPairs(errorPairs);
        }

        // The helper field becomes the receiver's listener; it is null unless onCreate has already
        // run.
        cpa.setListener(helper);
        return cpa.createPendingIntent(this, action);
    }

    protected abstract void handleResult(Intent data);

    public abstract void onPlateConfirmed();

    private class ConfirmPendingAction extends DialogReceiver {

        public ConfirmPendingAction(int layoutId, int titleId, int messageId, DialogInterface.OnClickListener defaultSelectionHandler, DialogInterface.OnClickListener errorListener) {
            super(titleId, messageId, defaultSelectionHandler);
        }

        @Override
        public void handleResponse(Context context, Intent intent) {
            // Each confirm registers a new receiver for the same action, so each one leaves after
            // its own result (here and in showError) and a result is handled once.
            unregister(context);
            AnalyticsUtil.getInstance().trackEventWithValue("Q1", "confirm", 1);
            handleResult(intent);
        }

        @Override
        public void showError(Context context, Intent intent) {
            unregister(context);
            // Value 0 marks a failed confirmation, against 1 in handleResponse, before the base
            // class shows its error dialog.
            AnalyticsUtil.getInstance().trackEventWithValue("Q1", "confirm", 0);
            super.showError(context, intent);
        }

    }

}
