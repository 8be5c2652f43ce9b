package com.landadex.pista.carsharing.model;

import java.io.Serializable;

/**
 * The whole response of "prenotazioni/{id}", read by Gson: the booking under "data" and the
 * server state under "stato".
 */
public class PollerBooking implements Serializable {

	private BookingDetails data;
	private Stato stato;

	public BookingDetails getData() {
		return data;
	}

	public Stato getStato() {
		return stato;
	}
}
