package com.landadex.pista.carsharing.model;

import java.io.Serializable;

/**
 * The charge thresholds of one vehicle model, from company_settings "soglieRicarica".
 */
public class SoglieRicarica implements Serializable {

	/** The VehicleModel id these thresholds apply to. */
	private long idModelloVeicolo;
	private Soglie[] soglie;

	public long getIdModelloVeicolo() {
		return idModelloVeicolo;
	}

	public Soglie[] getSoglie() {
		return soglie;
	}
}
