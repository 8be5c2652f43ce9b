/*
 * Carries the rental price settings that Gson reads from the dailyCost, minuteCost and
 * secondsBonus keys; a missing key leaves its field at 0.
 */
package com.landadex.pista.carsharing.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RentalCostParameters implements Serializable {

	@SerializedName("dailyCost")
	private double dailyCost;
	@SerializedName("minuteCost")
	private double minuteCost;
	/**
	 * Held as a whole number in a long, unlike the two costs, which are doubles.
	 */
	@SerializedName("secondsBonus")
	private long secondsBonus;
	
	public double getDailyCost() {
		return dailyCost;
	}
	public void setDailyCost(double dailyCost) {
		this.dailyCost = dailyCost;
	}
	public double getMinuteCost() {
		return minuteCost;
	}
	public void setMinuteCost(double minuteCost) {
		this.minuteCost = minuteCost;
	}
	public long getSecondsBonus() {
		return secondsBonus;
	}
	public void setSecondsBonus(long secondsBonus) {
		this.secondsBonus = secondsBonus;
	}
	
	
}
