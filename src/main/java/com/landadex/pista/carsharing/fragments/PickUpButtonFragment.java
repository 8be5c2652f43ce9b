/*
 * A fragment with one search button, given its label and icon in code. A click calls onSearch on
 * the attached activity, which onAttach takes as a CreateBookingActivity; so that activity must
 * implement SearchListener.
 */
package com.landadex.pista.carsharing.fragments;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.activity.CreateBookingActivity;
import com.landadex.pista.carsharing.logging.Logger;

public class PickUpButtonFragment extends android.support.v4.app.Fragment implements View.OnClickListener {

    /**
     * Set only through newInstance or the one-argument constructor. When the framework rebuilds
     * the fragment through the empty constructor, it is null.
     */
    private String searchQuery;
    private Button searchButton;
    /**
     * Stays null when the cast in onAttach fails.
     */
    private SearchListener searchListener;

    public interface SearchListener {
        public void onSearch();
    }

    public static PickUpButtonFragment newInstance(String search) {
        return new PickUpButtonFragment(search);
    }

    public PickUpButtonFragment() {

    }

    public PickUpButtonFragment(String search) {
        searchQuery = search;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pick_up_button, container,
                false);
        searchButton = (Button) view.findViewById(R.id.pickUpButton);
        String searchLabel = getResources().getString(R.string.label_btn_search);
        searchButton.setText(searchLabel);
        Drawable searchIcon = getResources().getDrawable(R.drawable.search);
        searchButton.setCompoundDrawablesWithIntrinsicBounds(searchIcon, null, null, null);
        searchButton.setCompoundDrawablePadding(-100);
        // setPaddingRelative puts the start padding on the left in left-to-right layouts and on
        // the right in right-to-left ones.
        searchButton.setPaddingRelative(100, 0, 0, 0);
        searchButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        // Needs the listener that onAttach set, so it only works while the fragment is attached to
        // a CreateBookingActivity.
        searchListener.onSearch();
    }

    @Override
    public void onAttach(Activity activity) {
        // The container activity is expected to implement the callback
        // interface; if it does not, the error is only logged
        try {
            // The cast is to CreateBookingActivity itself, so any other activity ends in the
            // logged error, even one that implements SearchListener.
            searchListener = (CreateBookingActivity) activity;
        } catch (ClassCastException e) {
            Logger.error("ERROR CALLBACK FRAGMENT",
                    "you must implement IUpdateDate");
        }
        super.onAttach(activity);
    }

}
