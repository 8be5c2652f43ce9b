package com.landadex.pista.carsharing.model;

import java.io.Serializable;

/**
 * The server's state for the user, read by Gson: the same keys as "users/self/state". A null id
 * means no rental or no booking.
 */
public class Stato implements Serializable {

	private Long idRental;
	private Long idBooking;
	private String serverTime;

	public Long getIdRental() {
		return idRental;
	}

	public Long getIdBooking() {
		return idBooking;
	}

	/** The server's clock, as a server date. */
	public String getServerTime() {
		return serverTime;
	}
}
