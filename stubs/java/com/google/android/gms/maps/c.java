/*
 * Stand-in for Play services maps' GoogleMap under its obfuscated name, the type the map fragment
 * hands out: a() getCameraPosition, b() getUiSettings, a(CameraUpdate,int,a) animateCamera,
 * a(m) addPolyline, a(h) addMarker, a(k) addPolygon, and the listener setters a(c_2), a(e), a(b).
 * Its nested interfaces are the map's callbacks.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.g;
import com.google.android.gms.maps.model.h;
import com.google.android.gms.maps.model.j;
import com.google.android.gms.maps.model.k;
import com.google.android.gms.maps.model.l;
import com.google.android.gms.maps.model.m;

public class c extends GoogleMap {

	/**
	 * CancelableCallback: told when an animated camera move is done.
	 */
	public interface a {
		/** onFinish */
		void a();
	}

	/**
	 * InfoWindowAdapter: makes the view of a marker's info window.
	 */
	public interface b {
		/** getInfoWindow: the whole window, or null to use a(g)'s contents in the default frame. */
		View a(g marker);

		/** getInfoContents: the window's contents, or null for the default title and snippet. */
		View b(g marker);
	}

	/**
	 * OnCameraChangeListener: told the camera position after the camera moved.
	 */
	public interface c_2 {
		/** onCameraChange */
		void a(CameraPosition position);
	}

	/**
	 * OnMarkerClickListener: told of a tap on a marker.
	 */
	public interface e {
		/** onMarkerClick: true when the tap is handled, false for the default behaviour. */
		boolean c(g marker);
	}

	c(Context context) {
		super(context);
	}

	/** getCameraPosition */
	public CameraPosition a() {
		return getCameraPosition();
	}

	/** getUiSettings */
	public UiSettings b() {
		return getUiSettings();
	}

	/**
	 * animateCamera with a duration: the stand-in moves at once and then, on the main looper,
	 * tells the callback the move is done.
	 */
	public void a(CameraUpdate update, int durationMs, final a callback) {
		b(update);
		if (callback != null) {
			post(new Runnable() {
				@Override
				public void run() {
					callback.a();
				}
			});
		}
	}

	/** addPolyline */
	public l a(m options) {
		l polyline = new l(this, options);
		polylines.add(polyline);
		redraw();
		return polyline;
	}

	/** addMarker */
	public g a(h options) {
		return (g) addMarker(options);
	}

	/** addPolygon */
	public j a(k options) {
		j polygon = new j(this, options);
		polygons.add(polygon);
		redraw();
		return polygon;
	}

	/** setOnCameraChangeListener */
	public void a(c_2 listener) {
		cameraChangeListener = listener;
	}

	/** setOnMarkerClickListener */
	public void a(e listener) {
		markerClickListener = listener;
	}

	/** setInfoWindowAdapter */
	public void a(b adapter) {
		infoWindowAdapter = adapter;
	}
}
