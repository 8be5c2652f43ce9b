package com.landadex.pista.carsharing.model;

import java.io.Serializable;

/**
 * A vehicle type that can be asked for in a booking. Read by Gson, and sent back whole inside
 * SearchSolutionCriteria. Its label is the spinner text.
 */
public class VehicleType implements Serializable {

	private Long id;
	private String label;

	public String getLabel() {
		return label;
	}

	@Override
	public String toString() {
		return label;
	}
}
