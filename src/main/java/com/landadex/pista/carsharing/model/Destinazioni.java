package com.landadex.pista.carsharing.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A destination of a booking, read by Gson. Its name is the spinner text.
 */
public class Destinazioni implements Serializable {

	private Long id;
	@SerializedName("nome")
	private String name;

	public Long getId() {
		return id;
	}

	@Override
	public String toString() {
		return name;
	}
}
