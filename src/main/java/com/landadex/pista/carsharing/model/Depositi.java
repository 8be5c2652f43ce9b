package com.landadex.pista.carsharing.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A deposit, the place where a booking starts, read by Gson. Two deposits are equal when their ids
 * are, so a deposit read back from an Intent is found in the session's list. Its name is the
 * spinner text.
 */
public class Depositi implements Serializable {

	private Long id;
	@SerializedName("nome")
	private String name;
	private double lat;
	private double lng;

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Depositi)) {
			return false;
		}
		Long otherId = ((Depositi) o).id;
		return id != null ? id.equals(otherId) : otherId == null;
	}

	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : 0;
	}

	@Override
	public String toString() {
		return name;
	}
}
