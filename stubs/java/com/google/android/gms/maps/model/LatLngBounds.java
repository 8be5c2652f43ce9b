/*
 * Stand-in for Play services maps' LatLngBounds: a latitude/longitude rectangle that may cross the
 * 180th meridian.
 */
package com.google.android.gms.maps.model;

public final class LatLngBounds {
	/** South-west corner. */
	public final LatLng southwest;
	/** North-east corner. */
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		if (northeast.latitude < southwest.latitude) {
			throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
					+ southwest.latitude + " > " + northeast.latitude + ")");
		}
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * The middle of the rectangle. Across the 180th meridian the longitude is taken the short way
	 * round, through the meridian.
	 */
	public LatLng getCenter() {
		double lat = (southwest.latitude + northeast.latitude) / 2.0;
		double east = northeast.longitude;
		double west = southwest.longitude;
		double lng = west <= east ? (east + west) / 2.0 : (east + 360.0 + west) / 2.0;
		return new LatLng(lat, lng);
	}

	@Override
	public String toString() {
		return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
	}

	/**
	 * Grows a rectangle over the included points. A longitude outside the current span widens the
	 * side that needs the smaller step, so the span may cross the 180th meridian.
	 */
	public static final class Builder {
		private double south = Double.POSITIVE_INFINITY;
		private double north = Double.NEGATIVE_INFINITY;
		private double west = Double.NaN;
		private double east = Double.NaN;

		public Builder include(LatLng point) {
			south = Math.min(south, point.latitude);
			north = Math.max(north, point.latitude);
			double lng = point.longitude;
			if (Double.isNaN(west)) {
				west = lng;
				east = lng;
			} else if (!containsLongitude(lng)) {
				// Degrees needed to reach lng by moving the west side west, or the east side east.
				double westStep = ((west - lng) % 360.0 + 360.0) % 360.0;
				double eastStep = ((lng - east) % 360.0 + 360.0) % 360.0;
				if (westStep < eastStep) {
					west = lng;
				} else {
					east = lng;
				}
			}
			return this;
		}

		private boolean containsLongitude(double lng) {
			if (west <= east) {
				return west <= lng && lng <= east;
			}
			return west <= lng || lng <= east;
		}

		/**
		 * @throws IllegalStateException when no point was included
		 */
		public LatLngBounds build() {
			if (Double.isNaN(west)) {
				throw new IllegalStateException("no included points");
			}
			return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
		}
	}
}
