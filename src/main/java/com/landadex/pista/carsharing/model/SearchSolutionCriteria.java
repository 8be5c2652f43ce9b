package com.landadex.pista.carsharing.model;

/**
 * The body Gson sends to "soluzioni/ricerca"; the field names are the wire names. Dates are server
 * dates. vehicleType and idDestinazione stay null unless the company enables those choices.
 */
public class SearchSolutionCriteria {

	/** The booking being modified, or null for a new one. */
	private Long idBooking;
	private String dateStart;
	private String dateEnd;
	private boolean ztl;
	private Long idDeposit;
	private VehicleType vehicleType;
	private Long idDestinazione;

	public void setIdBooking(Long idBooking) {
		this.idBooking = idBooking;
	}

	public void setDateStart(String dateStart) {
		this.dateStart = dateStart;
	}

	public void setDateEnd(String dateEnd) {
		this.dateEnd = dateEnd;
	}

	public void setZtl(boolean ztl) {
		this.ztl = ztl;
	}

	public void setIdDeposit(Long idDeposit) {
		this.idDeposit = idDeposit;
	}

	public void setVehicleType(VehicleType vehicleType) {
		this.vehicleType = vehicleType;
	}

	public void setIdDestinazione(Long idDestinazione) {
		this.idDestinazione = idDestinazione;
	}
}
