/*
 * Shows the empty-booking layout and, once the activity is created, places a
 * CreateBookingButtonFragment in its button container.
 */
package com.landadex.pista.carsharing.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.targatelematics.whitelabel.carsharing.R;

public class EmptyBookingFragment extends Fragment {

    @Override
    public final View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {

        return inflater
                .inflate(R.layout.activity_empty_booking, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after the view exists, so the container id can be found. Each run replaces
        // whatever fragment is already there.
        showButtonFragment();
    }

    private void showButtonFragment() {
        replaceFragment(CreateBookingButtonFragment.newInstance(""));
    }

    private void replaceFragment(final Fragment fragment) {
        final FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The tag buttonFragment lets the fragment manager find this fragment later by tag.
        transaction.replace(R.id.pickUpOrDropOffButtonFragment_ll, fragment, "buttonFragment");
        transaction.commit();
    }
}
