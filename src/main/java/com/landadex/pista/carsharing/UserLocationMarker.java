/*
 * Draws the user's position as a marker, plus a circle whose radius is the location accuracy. Both
 * are created on the first update and moved on later updates.
 */
package com.landadex.pista.carsharing;

import android.location.Location;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.targatelematics.whitelabel.carsharing.R;

public class UserLocationMarker {

	private BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.posizione_utente);
	private Marker marker;
	private Circle accuracyCircle;
	private int fillColor;
	private int strokeColor;

	public void update (Location location, GoogleMap googleMap) {	
		LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
		
		// The first call adds both to the given map. Later calls reuse them and ignore the map
		// argument.
		if (marker == null) {
			marker = googleMap.addMarker(new MarkerOptions().position(latLng).icon(icon));
			accuracyCircle = googleMap.addCircle(new CircleOptions().center(latLng)
					.radius((double) location.getAccuracy()).strokeWidth(2.0F));
		} else {
			marker.setPosition(latLng);
			accuracyCircle.setCenter(latLng);
			accuracyCircle.setRadius(location.getAccuracy());
		}
	}
	
	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
		// Before the first update the icon is only stored, and it is used when the marker is
		// created.
		if (marker != null) {
			marker.setIcon(icon);
		}
	}
	
	public void setColor(int color) {
		
		// Keeps the color's RGB bits and sets the alpha. 0xFF2196F3 gives a fill of 0x302196F3,
		// mostly transparent, and a stroke of 0xFF2196F3, opaque.
		fillColor = 0x30000000;
		fillColor = fillColor | (0x00FFFFFF & color);
		strokeColor = 0xFF000000;
		strokeColor = strokeColor | (0x00FFFFFF & color);
		
		// Colors reach only a circle that already exists, so this takes effect only after the
		// first update.
		if (accuracyCircle != null) {
			accuracyCircle.setFillColor(fillColor);
			accuracyCircle.setStrokeColor(strokeColor);
		}
	}
	
	public Marker getMarker () {
		return marker;
	}
}
