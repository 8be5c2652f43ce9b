/*
 * Stand-in for the country picker library's dialog: a support DialogFragment listing every ISO
 * country (java.util.Locale) by its name, sorted. A tap tells the listener the name and the
 * two-letter code; the listener decides when to dismiss.
 */
package com.countrypicker;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CountryPickerDialog extends DialogFragment {

    static final String TITLE = "title";

    private OnCountryPickedListener listener;

    public static CountryPickerDialog newInstance(String title) {
        CountryPickerDialog dialog = new CountryPickerDialog();
        dialog.setArguments(titleArguments(title));
        return dialog;
    }

    private static Bundle titleArguments(String title) {
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        return args;
    }

    public void setOnCountryPickedListener(OnCountryPickedListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null && getArguments() != null) {
            getDialog().setTitle(getArguments().getString(TITLE));
        }
        final List<Locale> countries = new ArrayList<Locale>();
        for (String code : Locale.getISOCountries()) {
            countries.add(new Locale("", code));
        }
        Collections.sort(countries, (first, second) ->
                first.getDisplayCountry().compareToIgnoreCase(second.getDisplayCountry()));
        List<String> names = new ArrayList<String>();
        for (Locale country : countries) {
            names.add(country.getDisplayCountry());
        }
        ListView list = new ListView(getActivity());
        list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    Locale country = countries.get(position);
                    listener.onCountryPicked(country.getDisplayCountry(), country.getCountry());
                }
            }
        });
        return list;
    }
}
