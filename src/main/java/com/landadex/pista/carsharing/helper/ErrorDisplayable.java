/*
 * Contract for anything that can present an error to the user.
 */
package com.landadex.pista.carsharing.helper;

public interface ErrorDisplayable {
    void showError();
}
