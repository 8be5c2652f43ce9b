/*
 * Shows a stored message as the error of a TextView and then moves focus to that field.
 */
package com.landadex.pista.carsharing.helper;

import android.widget.TextView;

public class TextFieldError implements ErrorDisplayable {

    TextView view;
    String message;

    public TextFieldError(TextView view, String message) {
        this.view = view;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void showError() {
        // The error is set before focus moves, so the field is marked when it gains focus.
        view.setError(getMessage());
        view.requestFocus();
    }
}
