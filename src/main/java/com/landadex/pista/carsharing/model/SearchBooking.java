/*
 * Groups the results of a booking search into a main list of solutions and a list of alternatives.
 * Both are null until set, and Gson maps them by field name.
 */
package com.landadex.pista.carsharing.model;

import java.io.Serializable;
import java.util.List;

public class SearchBooking implements Serializable{

	private List<Solution> listaSoluzioni;
	private List<Solution> listaAlternative;
	
	public List<Solution> getListaSoluzioni() {
		return listaSoluzioni;
	}
	public void setListaSoluzioni(List<Solution> listaSoluzioni) {
		this.listaSoluzioni = listaSoluzioni;
	}
	public List<Solution> getListaAlternative() {
		return listaAlternative;
	}
	public void setListaAlternative(List<Solution> listaAlternative) {
		this.listaAlternative = listaAlternative;
	}
	
}
