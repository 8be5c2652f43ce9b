package com.landadex.pista.carsharing.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One booking option found by "soluzioni/ricerca", read by Gson. The chosen one is sent back
 * whole by Gson to create or modify the booking, so the field names here are the wire names both
 * ways.
 */
public class Solution implements Serializable {

	@SerializedName("dataInizio")
	private String dataStart;
	@SerializedName("dataFine")
	private String dataEnd;
	@SerializedName("deposito")
	private Depositi deposit;
	/** Null when the booking asks for no vehicle type. */
	@SerializedName("tipologiaVeicolo")
	private VehicleType vehicleType;
	/** True when the option falls outside the service hours and needs an operator's approval. */
	private boolean daAutorizzare;

	/** The start, as a server date. */
	public String getDataStart() {
		return dataStart;
	}

	/** The end, as a server date. */
	public String getDataEnd() {
		return dataEnd;
	}

	public Depositi getDeposit() {
		return deposit;
	}

	public VehicleType getVehicleType() {
		return vehicleType;
	}

	public boolean isDaAutorizzare() {
		return daAutorizzare;
	}
}
