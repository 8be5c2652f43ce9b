/*
 * Shows a terminate-rental screen for a position fixed at creation and, on the confirm button,
 * opens DropoffInfoActivity with that position. newInstance stores latitude, longitude and
 * accuracy in the arguments, onCreate copies them into fields, and onClick passes them on as
 * extras under the same keys.
 */
package com.landadex.pista.carsharing.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.activity.dropoff.DropoffInfoActivity;

public class TerminateRentalFragment extends Fragment implements View.OnClickListener {

    private TextView terminateText;
    private Button confirmButton;
    private double latitude = 0.0;
    private double longitude = 0.0;
    /**
     * These stay zero until onCreate reads the arguments. getDouble and getFloat also return zero
     * for a missing key.
     */
    private float accuracy = 0;

    /**
     * The framework rebuilds the fragment through this constructor; the position comes from the
     * arguments that newInstance sets.
     */
    public TerminateRentalFragment() {
    }

    public static TerminateRentalFragment newInstance(double lat, double lon, float acc) {
        TerminateRentalFragment fragment = new TerminateRentalFragment();
        Bundle args = new Bundle();
        args.putDouble("lat", lat);
        args.putDouble("lon", lon);
        args.putFloat("accuracy", acc);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are read without a null check, so the fragment must have been built
        // through newInstance.
        latitude = getArguments().getDouble("lat");
        longitude = getArguments().getDouble("lon");
        accuracy = getArguments().getFloat("accuracy");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(
                R.layout.fragment_map_car_terminanoleggio, container, false);

        terminateText = (TextView) view.findViewById(R.id.termina_noleggio_text);

        confirmButton = (Button) view.findViewById(R.id.btnOk);
        // Only the confirm button is wired to this listener, so onClick needs no view check.
        confirmButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onClick(View v) {
        Intent dropoffIntent = new Intent(getActivity(),
                DropoffInfoActivity.class);
        // The extras use the keys lat, lon and accuracy, with types double, double and float.
        dropoffIntent.putExtra("lat", latitude);
        dropoffIntent.putExtra("lon", longitude);
        dropoffIntent.putExtra("accuracy", accuracy);
        startActivity(dropoffIntent);
    }
}
