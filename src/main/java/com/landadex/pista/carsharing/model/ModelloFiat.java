/*
 * Holds one car model built from a JSON object. The constructor reads the name, two icon URLs, a
 * details array and a page URL, and parseDettaglio turns each details entry into a title and
 * description pair.
 */
package com.landadex.pista.carsharing.model;

import com.landadex.pista.carsharing.logging.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelloFiat implements Serializable{
	
	private String nome;
	private String urlIconaFront;
	private String urlIconaSide;
	private List<DettaglioFiat> dettaglio;
	private String urlDettagli;
	
	
	
	public ModelloFiat(){
		
	}
	
	public ModelloFiat(JSONObject modello){
		// Fields are read in order, so a missing or mistyped key stops there and leaves that field
		// and all later ones null; the error is only logged.
		try {
			this.nome = modello.getString("nome");
			this.urlIconaFront = modello.getString("iconaFront");
			this.urlIconaSide = modello.getString("iconaSide");
			this.dettaglio = parseDettaglio(modello.getJSONArray("dettaglio"));
			this.urlDettagli = modello.getString("url");
		} catch (JSONException e) {
			Logger.error("***",e.getMessage());
		}
	}
	
	

	private List<DettaglioFiat> parseDettaglio(JSONArray array) {
		List<DettaglioFiat> dettagli = new ArrayList<DettaglioFiat>();
		
		// A null array gives an empty list rather than null. The result keeps the array's order
		// and holds only the well-formed entries.
		if(array != null){
			for (int i = 0; i < array.length(); i++) {
				try {
					JSONObject o = (JSONObject) array.get(i);
					dettagli.add(new DettaglioFiat(o.getString("titolo"), o.getString("descrizione")));
				} catch (JSONException e) {
					// malformed entries are skipped
				}
			}
		}
		return dettagli;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getUrlIconaFront() {
		return urlIconaFront;
	}

	public void setUrlIconaFront(String urlIconaFront) {
		this.urlIconaFront = urlIconaFront;
	}

	public String getUrlIconaSide() {
		return urlIconaSide;
	}

	public void setUrlIconaSide(String urlIconaSide) {
		this.urlIconaSide = urlIconaSide;
	}

	public String getUrlDettagli() {
		return urlDettagli;
	}

	public void setUrlDettagli(String urlDettagli) {
		this.urlDettagli = urlDettagli;
	}

	public List<DettaglioFiat> getDettaglio() {
		return dettaglio;
	}

	public void setDettaglio(List<DettaglioFiat> dettaglio) {
		this.dettaglio = dettaglio;
	}

	/**
	 * Returns the fixed value 1 and reads no field of the class.
	 */
	public static long getSerialversionuid() {
		return 1L;
	}

	/**
	 * As an inner class, each detail holds a reference to the ModelloFiat that created it, so
	 * serializing a detail also serializes its enclosing model.
	 */
	public class DettaglioFiat implements Serializable{
		
		private String titolo;
		private String descrizione;
		
		public DettaglioFiat(String titolo, String descrizione){
			this.titolo = titolo;
			this.descrizione = descrizione;
		}
		public String getTitolo() {
			return titolo;
		}
		public void setTitolo(String titolo) {
			this.titolo = titolo;
		}
		public String getDescrizione() {
			return descrizione;
		}
		public void setDescrizione(String descrizione) {
			this.descrizione = descrizione;
		}
	}

}
