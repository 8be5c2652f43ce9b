/*
 * Wraps the user's profiling consent as a boxed Boolean, so null means no answer was given, and
 * toString prints it as null.
 */
package com.landadex.pista.carsharing.model;

import java.io.Serializable;

public class Privacy implements Serializable{
		
	private Boolean profilazione;

	public Boolean getProfilazione() {
		return profilazione;
	}

	public void setProfilazione(Boolean profilazione) {
		this.profilazione = profilazione;
	}

	@Override
	public String toString() {
		return "Privacy [profilazione=" + profilazione + "]";
	}		
		
}
