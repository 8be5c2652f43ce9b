package com.landadex.pista.carsharing.model;

import java.io.Serializable;

/**
 * The model of a Veicolo, read by Gson from its "vehicleModel" object. The id is the one
 * SoglieRicarica.getIdModelloVeicolo() refers to.
 */
public class VehicleModel implements Serializable {

	private long id;
	private String name;
	private long numberOfSeats;
	/** "GASOLINE" for a combustion engine; any other value means electric. */
	private String fuelSupply;

	public long getId() {
		return id;
	}

	/** The model name, or null when the server gives none. */
	public String getName() {
		return name;
	}

	public long getNumberOfSeats() {
		return numberOfSeats;
	}

	public String getFuelSupply() {
		return fuelSupply;
	}
}
