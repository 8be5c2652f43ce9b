/*
 * Stand-in for Play services maps' SupportMapFragment: a support fragment
 * (android.support.v4.app.Fragment) whose view is the map stand-in's plain map view. b() is newInstance and
 * a(e) getMapAsync, which hands the map (a c) to the callback on the main looper once the view
 * exists.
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
	private c map;
	/** Callbacks waiting for the map to exist. */
	private final List<e> pending = new ArrayList<e>();

	/** newInstance */
	public static SupportMapFragment b() {
		return new SupportMapFragment();
	}

	/**
	 * onCreateView: makes the map the first time, and tells the waiting callbacks.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (map == null) {
			map = new c(inflater.getContext());
			for (e callback : pending) {
				deliver(callback);
			}
			pending.clear();
		}
		if (map.view.getParent() != null) {
			((ViewGroup) map.view.getParent()).removeView(map.view);
		}
		return map.view;
	}

	/** getMapAsync */
	public void a(e callback) {
		if (map == null) {
			pending.add(callback);
		} else {
			deliver(callback);
		}
	}

	private void deliver(final e callback) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.a(map);
			}
		});
	}
}
