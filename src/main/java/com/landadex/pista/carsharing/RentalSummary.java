/*
 * Formats a rental's distance and CO2 figures, each as its own text or together as a summary
 * sentence from a string resource.
 */
package com.landadex.pista.carsharing;

import android.content.Context;

import com.targatelematics.whitelabel.carsharing.R;

import java.io.Serializable;

@SuppressWarnings("serial")
public class RentalSummary implements Serializable {

	private Double co2Kg;
	private Long distanceMeters;
	
	public String formatSummary(Context context) {
		// The resource's format receives the distance text first and the CO2 text second. Either
		// is empty when its value is null.
		return String.format(context.getResources().getString(R.string.riepilogo_text), getDistanceText(), getCo2Text());
	}
	
	public String getCo2Text() {
		String co2Text = "";
		if (co2Kg != null) {
			co2Text = String.format("%.1f",  co2Kg) + " kg";
		}
		
		return co2Text;
	}

	public String getDistanceText() {
		String distanceText = "";
		if (distanceMeters != null) {
			// 2500 meters gives "2.5 km".
			float distanceFloat = ((float)distanceMeters) / 1000.0f;
			distanceText = String.format("%.1f", distanceFloat) + " km";
		}
		
		return distanceText;
	}
}
