/*
 * Draws a driving route between two points on a Google map and labels its end with distance and
 * travel time. startTracking clears any previous route, creates a RouteReceiver and asks
 * DirectionsService for directions. The receiver decodes the returned polyline, draws it, places
 * or updates the end marker and zooms the camera to fit. An error reply clears the route, and stop
 * unregisters the receiver.
 */
package com.landadex.pista.carsharing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.landadex.pista.carsharing.network.DirectionsService;
import com.landadex.pista.carsharing.network.ResponseReceiver;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class RouteDrawer {

	private int color;
	private GoogleMap map;
	private Context context;
	private Marker marker;
	private Polyline polyline;
	private DirectionsService directionsService;
	private RouteReceiver routeReceiver;

	
	public RouteDrawer(GoogleMap map, Context context, int color) {
		this.map = map;
		this.context = context;
		directionsService = DirectionsService.getInstance(context);
		setColor(color);
	}
	
	public void setColor(int color) {
		this.color = color;
	}
	
	private class RouteReceiver extends ResponseReceiver {

		@SuppressWarnings("unchecked")
		@Override
		public void handleResponse(Context context, Intent data) {
			// The reply map must hold points as an encoded polyline String, with duration and
			// distance as Integers; a missing number fails on unboxing. color is read here, so a
			// setColor call made before the reply still applies.
			HashMap<String, Object> directions = (HashMap<String, Object>) data.getSerializableExtra("data");
			String points = (String) directions.get("points");
			int duration = (Integer) directions.get("duration");
			int distance = (Integer) directions.get("distance");
			List<LatLng> list = com.google.maps.android.PolyUtil.decode(points);
			PolylineOptions polylineOptions = new PolylineOptions().addAll(list)
					   .width(10.0F).color(color);
			// The marker at the route's end (the car) carries the duration and distance.
			if (marker == null && !list.isEmpty()) {
				marker = map.addMarker(new com.google.android.gms.maps.model.MarkerOptions().position(list.get(list.size() - 1)));
			}
			updateMarker(duration, distance);
			polyline = map.addPolyline(polylineOptions);
			final LatLngBounds.Builder latLngBoundsBuilder = new LatLngBounds.Builder();
			for (LatLng point : list) {
				latLngBoundsBuilder.include(point);
			}
			// 60 sp is converted to pixels for this screen, so the camera padding follows display
			// density and font scale.
			int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,60,context.getResources().getDisplayMetrics());
			map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(latLngBoundsBuilder.build(), padding));
		}

		@Override
		public void showError(Context context, Intent intent) {
			clearRoute();
		}

		@Override
		public void notifyListener() {
			
		}
	} 
	
	public void stop() {
		if (routeReceiver != null) {
			routeReceiver.unregister(context);
		}
	}
	
	/**
	 * Clears the old route even when a point is null; in that case a receiver is created but no
	 * directions are requested.
	 */
	public void startTracking(LatLng origin, LatLng destination) {
		clearRoute();
		routeReceiver = new RouteReceiver();
		PendingIntent pending = routeReceiver.createPendingIntent(context);
		if (origin != null && destination != null) {
			directionsService.requestDirections(origin, destination, pending);
		}
	}


	/**
	 * Nulling both fields lets the next reply create a fresh marker.
	 */
	public void clearRoute() {
		if (polyline != null) {
			polyline.remove();
		}
		polyline = null;
		if (marker != null) {
			marker.hideInfoWindow();
			marker.setSnippet(null);
			marker.remove();
		}
		marker = null;
	}	

	private void updateMarker(int duration, int distance) {
		if (marker != null) {
			// duration is in seconds, and formatting it in GMT shows elapsed time. Example: 3725 s
			// becomes 3,725,000 ms, shown as 01:02:05. Hiding and then showing the info window
			// redraws it with the new snippet.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			String time = simpleDateFormat.format(duration * 1000);
			marker.setSnippet(distance + " m / " + time);
			marker.hideInfoWindow();
			marker.showInfoWindow();
		}
	}
	

}
