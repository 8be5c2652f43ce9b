/*
 * Holds a user's profile statistics: registration and last rental dates as strings, plus five long
 * counters. Gson can fill them through the annotated keys, or the constructor can read the same
 * keys from an org.json object.
 */
package com.landadex.pista.carsharing.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileDetail implements Serializable {

     /**
      * The annotated key names match the ones the constructor reads, so both ways of building the
      * object fill the same fields.
      */
     @SerializedName("registrationDate")
     private String registrationDateValue;
     @SerializedName("lastRentalDate")
     private String lastRentalDateValue;
     @SerializedName("totalDistanceKm")
     private long distanceKmTraveledValue;
     @SerializedName("numberOfRentals")
     private long numberRentalValue;
     @SerializedName("totalRentalTimeMinutes")
     private long totalRentalTimeMinutesValue;
     @SerializedName("co2Saved")
     private long CO2SavedValue;
     @SerializedName("bonusMinutes")
     private long minFreeAvailableValue;

     /**
      * Each key is checked with isNull first, which is true for both a missing key and a JSON
      * null, so such keys give null for the dates and 0 for the counters.
      */
     public ProfileDetail(JSONObject profileJSonObject) throws JSONException {
        // optString returns the value as text even when it is a number, so a numeric date arrives
        // as its string form.
        setRegistrationDateValue( profileJSonObject.isNull("registrationDate")?null:profileJSonObject.optString("registrationDate") );
        setLastRentalDateValue( profileJSonObject.isNull("lastRentalDate")?null:profileJSonObject.optString("lastRentalDate") );
        // optLong converts a numeric string and gives 0 when the value cannot be read as a number.
        // For example, {"totalDistanceKm": "120", "co2Saved": null} gives a distance of 120 and a
        // CO2 saved value of 0.
        setDistanceKmTraveledValue( profileJSonObject.isNull("totalDistanceKm")?0:profileJSonObject.optLong("totalDistanceKm") );
        setNumberRentalValue( profileJSonObject.isNull("numberOfRentals")?0:profileJSonObject.optLong("numberOfRentals") );
        setTotalRentalTimeMinutesValue( profileJSonObject.isNull("totalRentalTimeMinutes")?0:profileJSonObject.optLong("totalRentalTimeMinutes") );
        setCO2SavedValue( profileJSonObject.isNull("co2Saved")?0:profileJSonObject.optLong("co2Saved") );
        setMinFreeAvailableValue( profileJSonObject.isNull("bonusMinutes")?0:profileJSonObject.optLong("bonusMinutes") );
    }

    public String getRegistrationDateValue() {
        return registrationDateValue;
    }

    public String getLastRentalDateValue() {
        return lastRentalDateValue;
    }

    public long getDistanceKmTraveledValue() {
        return distanceKmTraveledValue;
    }

    public long getNumberRentalValue() {
        return numberRentalValue;
    }

    public long getTotalRentalTimeMinutesValue() {
        return totalRentalTimeMinutesValue;
    }

    public long getCO2SavedValue() {
        return CO2SavedValue;
    }

	public long getMinFreeAvailableValue() {
		return minFreeAvailableValue;
	}

	public void setRegistrationDateValue(String registrationDateValue) {
		this.registrationDateValue = registrationDateValue;
	}

	public void setLastRentalDateValue(String lastRentalDateValue) {
		this.lastRentalDateValue = lastRentalDateValue;
	}

	public void setDistanceKmTraveledValue(long distanceKmTraveledValue) {
		this.distanceKmTraveledValue = distanceKmTraveledValue;
	}

	public void setNumberRentalValue(long numberRentalValue) {
		this.numberRentalValue = numberRentalValue;
	}

	public void setTotalRentalTimeMinutesValue(long totalRentalTimeMinutesValue) {
		this.totalRentalTimeMinutesValue = totalRentalTimeMinutesValue;
	}

	public void setCO2SavedValue(long CO2SavedValue) {
		this.CO2SavedValue = CO2SavedValue;
	}

	public void setMinFreeAvailableValue(long minFreeAvailableValue) {
		this.minFreeAvailableValue = minFreeAvailableValue;
	}

	/**
	 * Prints every field, with the two dates in single quotes and null dates shown as null.
	 */
	@Override
	public String toString() {
		return "ProfileDetail{" +
				"registrationDateValue='" + registrationDateValue + '\'' +
				", lastRentalDateValue='" + lastRentalDateValue + '\'' +
				", distanceKmTraveledValue=" + distanceKmTraveledValue +
				", numberRentalValue=" + numberRentalValue +
				", totalRentalTimeMinutesValue=" + totalRentalTimeMinutesValue +
				", CO2SavedValue=" + CO2SavedValue +
				", minFreeAvailableValue=" + minFreeAvailableValue +
				'}';
	}
}
