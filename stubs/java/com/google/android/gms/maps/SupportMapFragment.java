/*
 * Stand-in for Play services maps' SupportMapFragment: a support fragment
 * (android.support.v4.app.Fragment) whose view is the map stand-in's plain map view. getMapAsync hands the
 * map to the callback on the main looper once the view exists.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends android.support.v4.app.Fragment {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private GoogleMap map;
	/** Callbacks waiting for the map to exist. */
	private final List<OnMapReadyCallback> pending = new ArrayList<OnMapReadyCallback>();

	public static SupportMapFragment newInstance() {
		return new SupportMapFragment();
	}

	/**
	 * onCreateView: makes the map the first time, and tells the waiting callbacks.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (map == null) {
			map = new GoogleMap(inflater.getContext());
			for (OnMapReadyCallback callback : pending) {
				deliver(callback);
			}
			pending.clear();
		}
		if (map.view.getParent() != null) {
			((ViewGroup) map.view.getParent()).removeView(map.view);
		}
		return map.view;
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		if (map == null) {
			pending.add(callback);
		} else {
			deliver(callback);
		}
	}

	private void deliver(final OnMapReadyCallback callback) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(map);
			}
		});
	}
}
