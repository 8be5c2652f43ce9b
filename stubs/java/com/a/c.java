/*
 * Stand-in for the country picker library's dialog under its obfuscated name (com.a.c):
 * b(String) is newInstance, a(n,String) show, a(d) setOnCountryPickedListener and b() dismiss.
 */
package com.a;

import android.support.v4.app.FragmentManager;

import com.countrypicker.CountryPickerDialog;
import com.countrypicker.OnCountryPickedListener;

public class c extends CountryPickerDialog {

    /** newInstance. */
    public static c b(String title) {
        c dialog = new c();
        dialog.setArguments(titleArguments(title));
        return dialog;
    }

    /** show. */
    public void a(FragmentManager manager, String tag) {
        show(manager, tag);
    }

    /** setOnCountryPickedListener. */
    public void a(final d listener) {
        setOnCountryPickedListener(new OnCountryPickedListener() {
            @Override
            public void onCountryPicked(String country, String code) {
                listener.a(country, code);
            }
        });
    }

    /** dismiss. */
    public void b() {
        dismiss();
    }
}
