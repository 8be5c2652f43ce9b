/*
 * Holds a snapshot of a vehicle's position with accuracy, its fuel and alternative-fuel levels,
 * its odometer reading and its range. Every value is set through one constructor and can later
 * change through setters.
 */
package com.landadex.pista.carsharing.model;

import java.io.Serializable;

public class CurrentVehiclesStatus implements  Serializable {
    private double latitude;
    private double longitude;
    private double accuracy;
    private long fuelLevel;
    private long alternativeFuelLevel;
    private long odometer;
    private long rangeKm;

    /**
     * Parameter order matters. The three doubles and the four longs are each the same type, so
     * swapping fuelLevel, alternativeFuelLevel, odometer and rangeKm, or latitude and longitude,
     * still compiles but stores wrong values. No no-argument constructor exists, so every field
     * must be supplied here.
     */
    public CurrentVehiclesStatus(double latitude
            , double longitude
            , double accuracy
            , long fuelLevel
            , long alternativeFuelLevel
            , long odometer
            , long rangeKm){
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.fuelLevel = fuelLevel;
        this.alternativeFuelLevel = alternativeFuelLevel;
        this.odometer = odometer;
        this.rangeKm = rangeKm;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public long getFuelLevel() {
        return fuelLevel;
    }

    public void setFuelLevel(long fuelLevel) {
        this.fuelLevel = fuelLevel;
    }

    public long getAlternativeFuelLevel() {
        return alternativeFuelLevel;
    }

    public void setAlternativeFuelLevel(long alternativeFuelLevel) {
        this.alternativeFuelLevel = alternativeFuelLevel;
    }

    public long getOdometer() {
        return odometer;
    }

    public void setOdometer(long odometer) {
        this.odometer = odometer;
    }

    public long getRangeKm() {
        return rangeKm;
    }

    public void setRangeKm(long rangeKm) {
        this.rangeKm = rangeKm;
    }
}
