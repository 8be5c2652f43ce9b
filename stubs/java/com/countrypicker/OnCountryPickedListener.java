/*
 * Stand-in for the country picker library's listener: told the name and the ISO code of the
 * country picked in CountryPickerDialog.
 */
package com.countrypicker;

public interface OnCountryPickedListener {

    void onCountryPicked(String country, String code);
}
