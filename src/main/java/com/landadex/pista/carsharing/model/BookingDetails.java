/*
 * Describes one booking as mapped by Gson. The Italian JSON keys are bound to the fields through
 * SerializedName, and the booking links to the related authorization, vehicle, deposit, requested
 * vehicle type and destination objects.
 */
package com.landadex.pista.carsharing.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BookingDetails implements Serializable {




    /**
     * The start and end times stay as raw strings; nothing here parses them.
     */
    @SerializedName("dataInizio")
    private String dataStart;
    @SerializedName("dataFine")
    private String dataEnd;
    /**
     * May be null when the key is absent. Check it before calling isDaAutorizzare or
     * isAutorizzata.
     */
    @SerializedName("autorizzazione")
    private Autorizzazione autorizzazione;


    @SerializedName("veicolo")
    private Vehicle vehicle;

    @SerializedName("deposito")
    private Depositi deposit;

    /**
     * A boxed Long, so an absent code reads as null rather than 0.
     */
    @SerializedName("codicePrenotazione")
    private Long codeBooking;

    /**
     * The vehicle type that was requested, kept apart from the vehicle actually assigned.
     */
    @SerializedName("tipologiaVeicoloRichiesto")
    private VehicleType tipologiaVeicoloRichiesto;

    @SerializedName("destinazione")
    private Destinazioni destinazione;



    public BookingDetails() {
    }


    public Long getCodeBooking() {
        return codeBooking;
    }

    public void setCodeBooking(Long codeBooking) {
        this.codeBooking = codeBooking;
    }


    public String getDataStart() {
        return dataStart;
    }

    public void setDataStart(String dataStart) {
        this.dataStart = dataStart;
    }

    public String getDataEnd() {
        return dataEnd;
    }

    public void setDataEnd(String dataEnd) {
        this.dataEnd = dataEnd;
    }


    public Depositi getDeposit() {
        return deposit;
    }

    public void setDeposit(Depositi deposit) {
        this.deposit = deposit;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public Autorizzazione getAutorizzazione() {
        return autorizzazione;
    }

    public void setAutorizzazione(Autorizzazione autorizzazione) {
        this.autorizzazione = autorizzazione;
    }

    public VehicleType getTipologiaVeicoloRichiesto() {
        return tipologiaVeicoloRichiesto;
    }

    public void setTipologiaVeicoloRichiesto(VehicleType tipologiaVeicoloRichiesto) {
        this.tipologiaVeicoloRichiesto = tipologiaVeicoloRichiesto;
    }

    public Destinazioni getDestinazione() {
        return destinazione;
    }

    public void setDestinazione(Destinazioni destinazione) {
        this.destinazione = destinazione;
    }




}
