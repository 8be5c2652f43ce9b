package com.landadex.pista.carsharing.model;

import java.io.Serializable;

/**
 * One name/value detail of a NotificationItem, e.g. "INVOICE_NUMBER", "INVOICE_AMOUNT" (decimal
 * text such as "12.5") or "INVOICE_DUE_DATE" (ISO-8601).
 */
public class NotificationParams implements Serializable {

	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
