package com.landadex.pista.carsharing.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The vehicle assigned to a booking ("veicolo" of BookingDetails), read by Gson. Not the same as
 * Veicolo, which comes from the "vehicles" API.
 */
public class Vehicle implements Serializable {

	/** The plate; "" while no vehicle is assigned. */
	@SerializedName("targa")
	private String numberPlate;
	private Long kmAutonomia;
	private Long livelloCarburante;
	private boolean ztl;

	public String getNumberPlate() {
		return numberPlate;
	}

	/** Range in km. */
	public Long getKmAutonomia() {
		return kmAutonomia;
	}

	/** Fuel level in percent. */
	public Long getLivelloCarburante() {
		return livelloCarburante;
	}

	/** True when the vehicle may enter limited traffic zones. */
	public boolean isZtl() {
		return ztl;
	}
}
