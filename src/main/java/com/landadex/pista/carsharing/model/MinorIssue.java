/*
 * Collects a minor damage report for one rental: flags for dirty seats and a fine, an optional set
 * of body panels and a free comment. isValid checks whether anything was reported, and
 * toJSONObject builds the request body.
 */
package com.landadex.pista.carsharing.model;

import com.google.gson.annotations.SerializedName;
import com.landadex.pista.carsharing.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class MinorIssue {

	/**
	 * Kept with the report but read only through its getter; the JSON body built below does not
	 * use it.
	 */
	private Long rentalId;
	private boolean dirtySeats;
	private boolean finedVehicle;
	@SerializedName("carBodyIssues")
	private ProblemiCarrozzeria carBodyIssues;
	private String comment;
		
	public MinorIssue(Long rentalId) {
		this.rentalId = rentalId;
	}

	/**
	 * A report counts as filled when at least one item is present. For example, a report with only
	 * a body issues object whose rear-right panel is set passes, while one with an empty comment
	 * and nothing else set fails.
	 */
	public boolean isValid() {
		return this.dirtySeats ||
				this.finedVehicle ||
				(this.carBodyIssues != null && this.carBodyIssues.isCarrozzeriaValid()) ||
				(this.comment != null && !this.comment.isEmpty());
	}
	
	public Long getRentalId() {
		return rentalId;
	}

	public void setRentalId(Long rentalId) {
		this.rentalId = rentalId;
	}

	public boolean isDirtySeats() {
		return dirtySeats;
	}

	public void setDirtySeats(boolean dirtySeats) {
		this.dirtySeats = dirtySeats;
	}

	public boolean isFinedVehicle() {
		return finedVehicle;
	}

	public void setFinedVehicle(boolean finedVehicle) {
		this.finedVehicle = finedVehicle;
	}

	public ProblemiCarrozzeria getCarBodyIssues() {
		return carBodyIssues;
	}

	public void setCarBodyIssues(ProblemiCarrozzeria carBodyIssues) {
		this.carBodyIssues = carBodyIssues;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * Booleans go out as the strings "true" or "false", and rentalId is not part of the body. A
	 * null comment or body issues object leaves its key out. On a JSONException the object is
	 * returned as filled so far.
	 */
	public JSONObject toJSONObject() {
		JSONObject alertJObj = new JSONObject();
		try {
			alertJObj.put("dirtySeats", Boolean.toString(isDirtySeats()));
			alertJObj.put("finedVehicle", Boolean.toString(isFinedVehicle()));
			// A body issues object with no panel set still goes out, as an empty array, because
			// only null is tested here.
			alertJObj.put("carBodyIssues", carBodyIssues != null ? carBodyIssues.toJSONArray() : null);
			alertJObj.put("comment", getComment());
		} catch(JSONException e) {
			Logger.error("***",e.getMessage());
		}
		return alertJObj;
	}

	public String toJSONString() {
		return this.toJSONObject().toString();
	}

}
