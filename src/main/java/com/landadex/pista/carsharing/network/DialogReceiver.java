package com.landadex.pista.carsharing.network;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Pair;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AnalyticsUtil;
import com.landadex.pista.carsharing.DialogFactory;
import com.landadex.pista.carsharing.model.ErrorCodesDictionary;

import java.util.Locale;
import java.util.Map;

/**
 * Receiver whose failures show an error dialog with a title and a message. The message is the
 * downloaded dictionary's text for the error code (setErrorCodes), else the text the caller mapped
 * to the code (setErrorMessages), else the default message; the listener answers the button.
 * With setErrorPairs each result is also tracked: the pair under "OK" on success, on failure the
 * pair under the error code, or under "KO" when the code has none.
 */
public abstract class DialogReceiver extends ResponseReceiver {

    final int titleResId;
    final int messageResId;
    private final DialogInterface.OnClickListener listener;
    private Map<String, Pair<String, String>> errorPairs;

    /**
     * The generic error title and text, with a button that only closes the dialog.
     */
    public DialogReceiver() {
        this(R.string.alert_error_title, R.string.alert_error_text, DialogFactory.createNoOpClickListener());
    }

    public DialogReceiver(int titleResId, int messageResId, DialogInterface.OnClickListener listener) {
        this.titleResId = titleResId;
        this.messageResId = messageResId;
        this.listener = listener;
    }

    public void setErrorPairs(Map<String, Pair<String, String>> errorPairs) {
        this.errorPairs = errorPairs;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (errorPairs != null && !intent.getBooleanExtra("UNREGISTER", false)) {
            Pair<String, String> pair;
            if (intent.getBooleanExtra("success", false)) {
                pair = errorPairs.get("OK");
            } else {
                String code = intent.getStringExtra("message");
                pair = code != null && errorPairs.containsKey(code) ? errorPairs.get(code) : errorPairs.get("KO");
            }
            if (pair != null) {
                AnalyticsUtil.getInstance().trackEventWithoutValue(pair.first, pair.second);
            }
        }
        super.onReceive(context, intent);
    }

    @Override
    public void showError(Context context, Intent intent) {
        String code = intent.getStringExtra("message");
        int messageRes = messageResId;
        if (code != null && errorMessages != null && errorMessages.containsKey(code)) {
            messageRes = errorMessages.get(code);
        }
        String message = "";
        if (errorCodes != null) {
            message = ErrorCodesDictionary.getStringFromCodesArray(
                    "it".equals(Locale.getDefault().getLanguage()) ? errorCodes.getCodesIta() : errorCodes.getCodesEng(), code);
        }
        if (message == null || message.length() == 0) {
            message = context.getString(messageRes);
        }
        buildErrorDialog(context, messageRes, message).show();
    }

    /**
     * The dialog for a failure; messageRes is the resource behind message unless the dictionary
     * supplied the text.
     */
    AlertDialog buildErrorDialog(Context context, int messageRes, String message) {
        return DialogFactory.createTitleMessageListenerDialog(context, titleResId, message, listener);
    }
}
