/*
 * Records which of six body panels are damaged, reports whether any is set, and turns the set
 * flags into the label array that MinorIssue sends.
 */
package com.landadex.pista.carsharing.model;

import java.io.Serializable;

import org.json.JSONArray;

public class ProblemiCarrozzeria implements Serializable {
		
	private boolean frontLeft;

	private boolean frontRight;
	
	
	private boolean leftSide;
	
	private boolean rightSide;

	private boolean rearLeft;
	
	private boolean rearRight;
	
	/**
	 * True as soon as one of the six flags is set; a newly created object, with every flag false,
	 * returns false.
	 */
	public boolean isCarrozzeriaValid() {
		return frontLeft || frontRight
				|| leftSide || rightSide
				|| rearLeft || rearRight;
	} 
	
	/**
	 * Each Italian-named accessor reads or writes the English field it returns or sets; for
	 * example, setAnterioreSinistra sets frontLeft.
	 */
	public boolean isAnterioreSinistra() {
		return frontLeft;
	}

	public void setAnterioreSinistra(boolean anterioreSinistra) {
		this.frontLeft = anterioreSinistra;
	}

	public boolean isAnterioreDestra() {
		return frontRight;
	}

	public void setAnterioreDestra(boolean anterioreDestra) {
		this.frontRight = anterioreDestra;
	}

	public boolean isLateraleSinistra() {
		return leftSide;
	}

	public void setLateraleSinistra(boolean lateraleSinistra) {
		this.leftSide = lateraleSinistra;
	}

	public boolean isLateraleDestra() {
		return rightSide;
	}

	public void setLateraleDestra(boolean lateraleDestra) {
		this.rightSide = lateraleDestra;
	}

	public boolean isPosterioreSinistra() {
		return rearLeft;
	}

	public void setPosterioreSinistra(boolean posterioreSinistra) {
		this.rearLeft = posterioreSinistra;
	}

	public boolean isPosterioreDestra() {
		return rearRight;
	}

	public void setPosterioreDestra(boolean posterioreDestra) {
		this.rearRight = posterioreDestra;
	}

	// the labels sent are mirrored front/rear and left/right with respect to the flags
	public JSONArray toJSONArray() {
		// Labels are appended in a fixed order, and with no flag set the array is empty.
		JSONArray carBodyArray = new JSONArray();
		// For example, frontLeft and rearRight set give ["REAR_RIGHT", "FRONT_LEFT"], since the
		// checks run in the order shown.
		if(this.isAnterioreDestra())
			carBodyArray.put("REAR_LEFT");
		if(this.isAnterioreSinistra())
			carBodyArray.put("REAR_RIGHT");
		if(this.isLateraleDestra())
			carBodyArray.put("LEFT_SIDE");
		if(this.isLateraleSinistra())
			carBodyArray.put("RIGHT_SIDE");
		if(this.isPosterioreDestra())
			carBodyArray.put("FRONT_LEFT");
		if(this.isPosterioreSinistra())
			carBodyArray.put("FRONT_RIGHT");
		return carBodyArray;
	}	
}
