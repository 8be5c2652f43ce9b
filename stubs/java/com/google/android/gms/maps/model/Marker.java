/*
 * Stand-in for Play services maps' Marker: a point on the map stand-in with a title, a snippet, an
 * icon and an info window. Markers are told apart by identity, as the real ones by id.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
	private final GoogleMap map;
	private LatLng position;
	private String title;
	private String snippet;
	private BitmapDescriptor icon;
	private final float anchorU;
	private final float anchorV;

	/**
	 * Used by the map stand-in's addMarker.
	 */
	public Marker(GoogleMap map, MarkerOptions options) {
		this.map = map;
		this.position = options.position;
		this.title = options.title;
		this.icon = options.icon;
		this.anchorU = options.anchorU;
		this.anchorV = options.anchorV;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng latlng) {
		this.position = latlng;
		map.redraw();
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
		map.redraw();
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
		map.redraw();
	}

	/** The icon, or null for the default pin. */
	public BitmapDescriptor getIcon() {
		return icon;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
		map.redraw();
	}

	public float getAnchorU() {
		return anchorU;
	}

	public float getAnchorV() {
		return anchorV;
	}

	/** Takes the marker off the map, closing its info window. */
	public void remove() {
		map.removeShape(this);
	}

	/** Opens this marker's info window, closing any other one. */
	public void showInfoWindow() {
		map.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		map.hideInfoWindow(this);
	}

	@Override
	public String toString() {
		return "Marker{position=" + position + ", title=" + title + "}";
	}
}
