package com.landadex.pista.carsharing.fragments;

import android.os.Bundle;
import android.support.v4.a.i;
import android.support.v4.a.u;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.targatelematics.whitelabel.carsharing.R;

/**
 * Booking screen for when there is no booking. Apart from the layout, its only content is the
 * create-booking button fragment.
 */
public class EmptyBookingFragment extends i {

    @Override
    public final View a(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {

        final View view = inflater
                .inflate(R.layout.activity_empty_booking, container, false);
        return view;
    }

    @Override
    public void d(final Bundle savedInstanceState) {
        super.d(savedInstanceState);
        showButtonFragment();
    }

    private void showButtonFragment() {
        // The button fragment gets an empty string as its argument here, with the tag
        // "buttonFragment".
        final i fr = CreateBookingButtonFragment.newInstance("");
        replaceFragment(fr);
    }

    private void replaceFragment(final i fl) {
        final u transaction = o().a();
        transaction.b(R.id.pickUpOrDropOffButtonFragment_ll, fl, "buttonFragment");
        transaction.c();
    }
}
