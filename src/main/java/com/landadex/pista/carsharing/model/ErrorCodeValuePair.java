package com.landadex.pista.carsharing.model;

import java.io.Serializable;

/**
 * A code and its text, one entry of the lists in ErrorCodesArrays.
 */
public class ErrorCodeValuePair implements Serializable {

	private String code;
	private String value;

	public String getCode() {
		return code;
	}

	public String getValue() {
		return value;
	}
}
