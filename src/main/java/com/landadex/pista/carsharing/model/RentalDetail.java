/*
 * Carries one rental's details as mapped by Gson: start, end and distance come from the startDate,
 * endDate and distance keys, and every other field comes from the key with its own name.
 */
package com.landadex.pista.carsharing.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RentalDetail implements Serializable{

	/**
	 * The dates, including the pre-pickup expiration and the server time, are kept as the server's
	 * raw strings and are never parsed here.
	 */
	@SerializedName("startDate")
	private String dateStart;
	@SerializedName("endDate")
	private String dateEnd;
	@SerializedName("distance")
	private long distanceTraveled;
	/**
	 * Numeric ids and amounts stay 0 when their key is missing, so 0 cannot be told apart from an
	 * absent value.
	 */
	private long rentalId;
	private String plate;
	private long idUser;
	private String state;
	private String vehicleId;
	private long pickupIdParkingLot;
	private long dropoffIdParkingLot;
	private long duration;
	private long savedCO2;
	private double cost;
	private String prePickupExpirationDate;
	private String serverTime;
	
	
	public String getDateStart() {
		return dateStart;
	}
	public void setDateStart(String dateStart) {
		this.dateStart = dateStart;
	}
	public String getDateEnd() {
		return dateEnd;
	}
	public void setDateEnd(String dateEnd) {
		this.dateEnd = dateEnd;
	}
	public long getDistanceTraveled() {
		return distanceTraveled;
	}
	public void setDistanceTraveled(long distanceTraveled) {
		this.distanceTraveled = distanceTraveled;
	}
	public long getRentalId() {
		return rentalId;
	}
	public void setRentalId(long rentalId) {
		this.rentalId = rentalId;
	}
	public String getPlate() {
		return plate;
	}
	public void setPlate(String plate) {
		this.plate = plate;
	}
	public long getIdUser() {
		return idUser;
	}
	public void setIdUser(long idUser) {
		this.idUser = idUser;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public long getPickupIdParkingLot() {
		return pickupIdParkingLot;
	}
	public void setPickupIdParkingLot(long pickupIdParkingLot) {
		this.pickupIdParkingLot = pickupIdParkingLot;
	}
	public long getDropoffIdParkingLot() {
		return dropoffIdParkingLot;
	}
	public void setDropoffIdParkingLot(long dropoffIdParkingLot) {
		this.dropoffIdParkingLot = dropoffIdParkingLot;
	}
	public long getDuration() {
		return duration;
	}
	public void setDuration(long duration) {
		this.duration = duration;
	}
	public long getSavedCO2() {
		return savedCO2;
	}
	public void setSavedCO2(long savedCO2) {
		this.savedCO2 = savedCO2;
	}
	public double getCost() {
		return cost;
	}
	public void setCost(double cost) {
		this.cost = cost;
	}
	@Override
	public String toString() {
		// The text lists every field except prePickupExpirationDate and serverTime.
		return "RentalDetail [dateStart=" + dateStart + ", dateEnd=" + dateEnd + ", distanceTraveled=" + distanceTraveled + ", rentalId=" + rentalId + ", plate=" + plate + ", idUser=" + idUser + ", state=" + state + ", vehicleId=" + vehicleId + ", pickupIdParkingLot=" + pickupIdParkingLot + ", dropoffIdParkingLot=" + dropoffIdParkingLot + ", duration=" + duration + ", savedCO2="
				+ savedCO2 + ", cost=" + cost + "]";
	}
	/**
	 * vehicleId is kept as a string, while rentalId, idUser and both parking lot ids are longs.
	 */
	public String getVehicleId() {
		return vehicleId;
	}
	public void setVehicleId(String vehicleId) {
		this.vehicleId = vehicleId;
	}
	public String getPrePickupExpirationDate() {
		return prePickupExpirationDate;
	}
	public void setPrePickupExpirationDate(String prePickupExpirationDate) {
		this.prePickupExpirationDate = prePickupExpirationDate;
	}
	public String getServerTime() {
		return serverTime;
	}
	public void setServerTime(String serverTime) {
		this.serverTime = serverTime;
	}
}
