/*
 * Holds a rental's ratings and serializes them to JSON in one of two shapes: either only an
 * overall total, or the rental id with the individual ratings. The setters fill the fields, and
 * toJson picks the shape from the total. All numbers are written as strings.
 */
package com.landadex.pista.carsharing;

import com.landadex.pista.carsharing.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Feedback {
	
	private Long rentalId;
	private Integer easeOfUse;
	private Integer vehicleCleanliness;
	private Integer vehicleAvailability;
	private Integer searchability;
	private Integer serviceEvaluation;
	private Integer total;
	
		
	public Long getRentalId() {
		return rentalId;
	}

	public void setRentalId(Long rentalId) {
		this.rentalId = rentalId;
	}

	public void setEaseOfUse(Integer easeOfUse) {
		this.easeOfUse = easeOfUse;
	}
	
	public void setVehicleCleanliness(Integer vehicleCleanliness) {
		this.vehicleCleanliness = vehicleCleanliness;
	}
	
	public void setVehicleAvailability(Integer vehicleAvailabilityRating) {
		this.vehicleAvailability = vehicleAvailabilityRating;
	}
	
	public void setSearchability(Integer searchabilityRating) {
		this.searchability = searchabilityRating;
	}
	
	public void setServiceEvaluation(Integer serviceEvaluation) {
		this.serviceEvaluation = serviceEvaluation;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		
		try {
		
			// A positive total wins. For total 4 the output is just {"total":"4"}, with no rental
			// id or ratings, even when they are set.
			if (getTotal() != null && getTotal() > 0) {
				json.put("total", Integer.toString(total));
			} else {
				// With a null or non-positive total, the rental id is written and each non-null
				// rating is added. Null ratings are left out rather than written as null.
				json.put("rentalId", getRentalId());
				if (easeOfUse != null) {
					json.put("easeOfUse", Integer.toString(easeOfUse));
				}
				if (vehicleCleanliness != null) {
					json.put("vehicleCleanliness", Integer.toString(vehicleCleanliness));
				}
				if (vehicleAvailability != null) {
					json.put("vehicleAvailability", Integer.toString(vehicleAvailability));
				}
				if (searchability != null) {
					json.put("searchability", Integer.toString(searchability));
				}
				if (serviceEvaluation != null) {
					json.put("serviceEvaluation", Integer.toString(serviceEvaluation));
				}
			}

		} catch (JSONException e) {
			// On a JSON error the object built so far is still returned, so the caller may receive
			// a partial payload.
			Logger.error("***", e.getMessage());
		}
		
		return json;
	}
	
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public String toString() {
		return "Feedback [rentalId=" + rentalId + ", easeOfUse="
				+ easeOfUse + ", vehicleCleanliness=" + vehicleCleanliness
				+ ", vehicleAvailability=" + vehicleAvailability
				+ ", searchability=" + searchability + ", serviceEvaluation="
				+ serviceEvaluation + ", total=" + total + "]";
	}

	public Integer getTotal() {
		return total;
	}

	public void setTotal(Integer total) {
		this.total = total;
	}
}
