package com.landadex.pista.carsharing.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A vehicle of the fleet, as the "vehicles" API sends it. It travels in Intents, so every field is
 * Serializable: the position is kept as the status' latitude/longitude and a LatLng is built on
 * demand. The booked/rented flags and the seat count are client-side state.
 */
public class Veicolo implements Serializable, com.google.maps.android.clustering.ClusterItem {

	private String plate;
	private String vehicleState;
	private VehicleModel vehicleModel;
	private CurrentVehiclesStatus currentVehicleStatus;
	private CurrentParkingLot currentParkingLot;

	private boolean prenotata;
	private boolean noleggiata;
	private int numeroPosti;

	/**
	 * An empty vehicle: position 0,0 and fuel level, alternative fuel level and range unknown (-1),
	 * no model and no parking lot.
	 */
	public Veicolo() {
		currentVehicleStatus = new CurrentVehiclesStatus(0, 0, 0, -1, -1, 0, -1);
	}

	/**
	 * Reads a vehicle object, or a response holding it under "data". plate, vehicleState,
	 * vehicleModel, currentParkingLot and currentVehicleStatus with its latitude, longitude and
	 * fuelLevel are required; the other status values default to unknown (-1, accuracy 0).
	 */
	public Veicolo(JSONObject json) throws JSONException {
		if (json.has("data")) {
			json = json.getJSONObject("data");
		}
		plate = json.getString("plate");
		vehicleState = json.getString("vehicleState");
		Gson gson = new Gson();
		vehicleModel = gson.fromJson(json.getJSONObject("vehicleModel").toString(), VehicleModel.class);
		currentParkingLot = gson.fromJson(json.getJSONObject("currentParkingLot").toString(), CurrentParkingLot.class);
		JSONObject status = json.getJSONObject("currentVehicleStatus");
		currentVehicleStatus = new CurrentVehiclesStatus(status.getDouble("latitude"),
				status.getDouble("longitude"),
				status.optDouble("accuracy", 0),
				status.getLong("fuelLevel"),
				status.optLong("alternativeFuelLevel", -1),
				status.optLong("odometer", -1),
				status.optLong("rangeKm", -1));
		numeroPosti = (int) vehicleModel.getNumberOfSeats();
	}

	public String getPlate() {
		return plate;
	}

	public void setPlate(String plate) {
		this.plate = plate;
	}

	/**
	 * The plate for display, upper case; " - " when there is none.
	 */
	public String getFormattedTarga() {
		return plate != null ? plate.trim().toUpperCase() : " - ";
	}

	/**
	 * The levels for display: the fuel level, then the alternative fuel level when known, e.g.
	 * "40%" or "40% / 80%". An unknown fuel level shows as " - %".
	 */
	public String getLivelliAsFormattedString() {
		long fuel = currentVehicleStatus.getFuelLevel();
		String levels = (fuel >= 0 ? String.valueOf(fuel) : " - ") + "%";
		long alternative = currentVehicleStatus.getAlternativeFuelLevel();
		if (alternative >= 0) {
			levels += " / " + alternative + "%";
		}
		return levels;
	}

	public VehicleModel getVehicleModel() {
		return vehicleModel;
	}

	public CurrentVehiclesStatus getCurrentVehicleStatus() {
		return currentVehicleStatus;
	}

	public CurrentParkingLot getCurrentParkingLot() {
		return currentParkingLot;
	}

	/**
	 * The server's state of the vehicle, e.g. "AVAILABLE" or "LOW_CHARGE".
	 */
	public String getVehicleState() {
		return vehicleState;
	}

	/**
	 * The current position, from the vehicle status.
	 */
	public LatLng getLatLng() {
		return new LatLng(currentVehicleStatus.getLatitude(), currentVehicleStatus.getLongitude());
	}

	/**
	 * The cluster item's position: the same as {@link #getLatLng()}.
	 */
	@Override
	public LatLng getPosition() {
		return getLatLng();
	}

	public boolean isPrenotata() {
		return prenotata;
	}

	public void setPrenotata(boolean prenotata) {
		this.prenotata = prenotata;
	}

	public boolean isNoleggiata() {
		return noleggiata;
	}

	public void setNoleggiata(boolean noleggiata) {
		this.noleggiata = noleggiata;
	}

	/**
	 * The seat count: the model's number of seats for a vehicle read from JSON, 0 (unknown)
	 * otherwise until set.
	 */
	public int getNumeroPosti() {
		return numeroPosti;
	}

	public void setNumeroPosti(int numeroPosti) {
		this.numeroPosti = numeroPosti;
	}
}
