/*
 * Carries one invoice as read from JSON: Gson maps the date, cost, id, total and tax keys onto
 * these fields, and the accessors only read and write them, with no computation.
 */
package com.landadex.pista.carsharing.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Invoices implements Serializable {

	/**
	 * The date stays the raw string from the response; nothing here parses it or checks its
	 * format.
	 */
	@SerializedName("date")
	private String dateFattura;
	/**
	 * Amounts are doubles and stay 0 when their key is missing.
	 */
	@SerializedName("cost")
	private double costFattura;
	@SerializedName("id")
	private long idFattura;
	@SerializedName("total")
	private double totalFattura;
	@SerializedName("tax")
	private double taxFattura;
		
	public String getDateFattura() {
		return dateFattura;
	}
	public void setDateFattura(String dateFattura) {
		this.dateFattura = dateFattura;
	}
	
	public long getIdFattura() {
		return idFattura;
	}
	public void setIdFattura(long idFattura) {
		this.idFattura = idFattura;
	}
	
	public double getCostFattura() {
		return costFattura;
	}
	public void setCostFattura(double costFattura) {
		this.costFattura = costFattura;
	}
	public double getTaxFattura() {
		return taxFattura;
	}
	public void setTaxFattura(double taxFattura) {
		this.taxFattura = taxFattura;
	}
	public double getTotalFattura() {
		return totalFattura;
	}
	public void setTotalFattura(double totalFattura) {
		this.totalFattura = totalFattura;
	}


	
}
