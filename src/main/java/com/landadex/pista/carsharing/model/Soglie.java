package com.landadex.pista.carsharing.model;

import java.io.Serializable;

/**
 * One threshold of a SoglieRicarica: its type, e.g. "ALIMENTAZIONE_ABBUONO" for the charge bonus,
 * and its value as a fuel percentage.
 */
public class Soglie implements Serializable {

	private String tipo;
	private long valore;

	public String getTipo() {
		return tipo;
	}

	public long getValore() {
		return valore;
	}
}
