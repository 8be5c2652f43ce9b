package com.landadex.pista.carsharing.network;

import android.content.Context;
import android.content.Intent;

import com.landadex.pista.carsharing.AppStateManager;
import com.landadex.pista.carsharing.model.ErrorCodesDictionary;

/**
 * Stores the downloaded error-code dictionary in AppStateManager, which keeps the higher
 * version. It serves one request and then unregisters.
 */
public class ErrorDictionaryReceiver extends ResponseReceiver {

    @Override
    public void handleResponse(Context context, Intent intent) {
        ErrorCodesDictionary dictionary = (ErrorCodesDictionary) intent.getSerializableExtra("data");
        // decodeResponse gives null when the body does not parse.
        if (dictionary != null) {
            AppStateManager.getInstance(context).setErrorCodes(dictionary);
        }
        unregister(context);
    }

    @Override
    public void showError(Context context, Intent intent) {
        super.showError(context, intent);
        unregister(context);
    }
}
