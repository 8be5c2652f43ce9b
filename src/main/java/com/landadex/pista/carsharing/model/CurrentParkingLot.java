package com.landadex.pista.carsharing.model;

import java.io.Serializable;

/**
 * A parking lot, read by Gson from "users/self/parking_lots" and from a Veicolo's
 * "currentParkingLot".
 */
public class CurrentParkingLot implements Serializable {

	private String address;
	/**
	 * The area as GeoJSON geometry text, {"type":"Polygon"|"MultiPolygon","coordinates":[...]}:
	 * the server sends it as a JSON string, not as a nested object.
	 */
	private String shape;

	public String getAddress() {
		return address;
	}

	public String getShape() {
		return shape;
	}
}
