/*
 * Holds the switches that turn screens and indicators on or off, filled from the displaySetting
 * part of the app configuration.
 */
package com.landadex.pista.carsharing.model;

import java.io.Serializable;

public class DisplayFlags implements  Serializable {

    /**
     * Every flag is a boxed Boolean, so an absent key stays null. Unboxing a null flag into a
     * boolean condition throws NullPointerException, so callers should test it with
     * Boolean.TRUE.equals or check for null first.
     */
    private Boolean bookingsEnabled;

    private Boolean vehicleSelectionEnabled;

    private Boolean destinationSelectionEnabled;

    private Boolean fuelLevelIndicator;

    /**
     * Like the other flags, null here is distinct from false. Code that treats the two alike must
     * say so explicitly.
     */
    private Boolean distanceCheckEnabled;

    private Boolean showRangeKmIndicator;

    private Boolean showZtlOption;


    public Boolean getShowZtlOption() {
        return showZtlOption;
    }

    public void setShowZtlOption(Boolean showZtlOption) {
        this.showZtlOption = showZtlOption;
    }

    public Boolean getBookingsEnabled() {
        return bookingsEnabled;
    }

    public void setBookingsEnabled(Boolean bookingsEnabled) {
        this.bookingsEnabled = bookingsEnabled;
    }


    public Boolean getVehicleSelectionEnabled() {
        return vehicleSelectionEnabled;
    }

    public void setVehicleSelectionEnabled(Boolean vehicleSelectionEnabled) {
        this.vehicleSelectionEnabled = vehicleSelectionEnabled;
    }


    public Boolean getDestinationSelectionEnabled() {
        return destinationSelectionEnabled;
    }

    public void setDestinationSelectionEnabled(Boolean destinationSelectionEnabled) {
        this.destinationSelectionEnabled = destinationSelectionEnabled;
    }

    public Boolean getFuelLevelIndicator() {
        return fuelLevelIndicator;
    }

    public void setFuelLevelIndicator(Boolean fuelLevelIndicator) {
        this.fuelLevelIndicator = fuelLevelIndicator;
    }

    public Boolean getDistanceCheckEnabled() {
        return distanceCheckEnabled;
    }

    public void setDistanceCheckEnabled(Boolean distanceCheckEnabled) {
        this.distanceCheckEnabled = distanceCheckEnabled;
    }

    public Boolean getShowRangeKmIndicator() {
        return showRangeKmIndicator;
    }

    public void setShowRangeKmIndicator(Boolean showRangeKmIndicator) {
        this.showRangeKmIndicator = showRangeKmIndicator;
    }
}
