/*
 * Records the authorization state of a booking: when it was decided, the outcome and who decided
 * it.
 */
package com.landadex.pista.carsharing.model;

import java.io.Serializable;

public class Autorizzazione implements Serializable {
    private String dataAutorizzazione;
    private Boolean autorizzato;
    private String nomeOperatore;



    public Autorizzazione() {
    }

    public String getDataAutorizzazione() {
        return dataAutorizzazione;
    }

    public void setDataAutorizzazione(String dataAutorizzazione) {
        this.dataAutorizzazione = dataAutorizzazione;
    }

    public Boolean getAutorizzato() {
        return autorizzato;
    }

    public void setAutorizzato(Boolean autorizzato) {
        this.autorizzato = autorizzato;
    }

    public String getNomeOperatore() {
        return nomeOperatore;
    }

    public void setNomeOperatore(String nomeOperatore) {
        this.nomeOperatore = nomeOperatore;
    }

    /**
     * A booking is pending as long as no authorization date has been set, whatever the flag holds.
     */
    public boolean isDaAutorizzare() {
        return dataAutorizzazione == null;
    }

    /**
     * Needs both an explicit TRUE and a date; a null flag counts as not authorized. A date with
     * false is neither pending nor authorized.
     */
    public boolean isAutorizzata() {
        return Boolean.TRUE.equals(autorizzato) && dataAutorizzazione != null;
    }
}
