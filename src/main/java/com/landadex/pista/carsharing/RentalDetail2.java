/*
 * Holds the details of one rental, parsed from a JSON object with Italian keys, and formats
 * distance, duration, CO2 and start date as display text. The JSON constructor fills the fields in
 * order. A missing key or a bad date stops parsing and leaves the remaining fields null, and the
 * text getters turn null fields into empty strings.
 */
package com.landadex.pista.carsharing;

import android.text.format.DateUtils;

import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.model.Veicolo;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class RentalDetail2 implements Serializable {

	private Long distanceTraveled;
	private String startFuelDeposit;
	private Long rentalDuration;
	private Date startDate;
	private Double co2Saved;
	private Veicolo vehicle;

	public Double getCo2Saved() {
		return co2Saved;
	}

	public RentalDetail2() {
	}

	public RentalDetail2(JSONObject json) {
		try {
			// The vehicle is created first, so it exists even when later parsing fails. Only its
			// plate, and possibly its fuel level, are set.
			vehicle = new Veicolo();
			vehicle.setPlate(json.getString("targaVeicolo"));

			distanceTraveled = json.getLong("distanzaPercorsa");
			startFuelDeposit = json.getString("depositoInizioNoleggio");

			rentalDuration = json.getLong("tempoDiNoleggio");
			// The date must end in a numeric zone offset matching Z, such as +0100.
			startDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
					.parse(json.getString("dataInizioNoleggio"));

			// get throws for a missing key, so these keys must be present even when their value is
			// null. An explicit JSON null skips the value.
			if (json.get("livelloCarburante") != JSONObject.NULL) {
				vehicle.getCurrentVehicleStatus().setFuelLevel(json.getLong("livelloCarburante"));
			}

			if (json.get("livelloCarburanteAlternativo") != JSONObject.NULL) {
			}

			if (json.get("co2Risparmiata") != JSONObject.NULL) {
				co2Saved = json.getDouble("co2Risparmiata");
			}
		} catch (JSONException e) {
			Logger.error("***", e.getMessage());
		} catch (ParseException e) {
			Logger.error("***", e.getMessage());
		}
	}
	
	public String getRentalTimeText() {
		String rentalTimeText = "";
    	String timeFormat = "H 'h' m' min'";
    	SimpleDateFormat sdf;
    	
		if (rentalDuration != null) {
			// The duration in milliseconds is treated as a time after the epoch and formatted in
			// UTC, so the hour and minute fields read as elapsed time with no zone shift.
			Date rentalTime = new Date (rentalDuration);
			// Durations under one hour drop the hour field: 1500000 ms gives "25 min", and 5400000
			// ms gives "1 h 30 min".
			if (rentalDuration < DateUtils.HOUR_IN_MILLIS) {
				timeFormat = "m' min'";
			}
			sdf = new SimpleDateFormat(timeFormat);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			rentalTimeText = sdf.format(rentalTime);
		}
		
		return rentalTimeText;
	}

	public String getCo2Text() {
		String co2Text = "";
		if (co2Saved != null) {
			co2Text = String.format("%.1f",  co2Saved) + " kg";
		}
		
		return co2Text;
	}

	public String getDistanceText() {
		String distanceText = "";
		if (distanceTraveled != null) {
			// Meters become kilometers with one decimal, so 12345 gives "12.3 km", using the
			// default locale's decimal style.
			float distanceFloat = ((float)distanceTraveled)/1000.0f;
			distanceText = String.format("%.1f", distanceFloat) + " km";
		}
		
		return distanceText;
	}

	public Veicolo getVehicle() {
		return this.vehicle;
	}

	public String getStartDateText() {
		String dateText = "";
		SimpleDateFormat sdf = new SimpleDateFormat("d.MM.yyyy 'h'HH:mm");
		if (startDate != null) {
			// Formatted in the device's default time zone.
			dateText = sdf.format(startDate);
		}
		
		return dateText;
	}
	
    @Override
    public String toString() {
		return "DettaglioNoleggio [distanzaPercorsa=" + distanceTraveled
				+ ", depositoInizioNoleggio=" + startFuelDeposit
				+ ", tempoDiNoleggio=" + rentalDuration
				+ ", dataInizioNoleggio=" + startDate
				+ ", co2Risparmiata=" + co2Saved
				+ "]";
    }
}
