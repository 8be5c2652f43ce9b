package com.landadex.pista.carsharing.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An unread bill notification from "users/self/notifications", read by Gson. type is
 * "PAST_DUE_BILL" or "INSOLVENT"; params carry the invoice details.
 */
public class NotificationItem implements Serializable {

	private long idNotification;
	private String type;
	private List<NotificationParams> params = new ArrayList<NotificationParams>();

	public long getIdNotification() {
		return idNotification;
	}

	public String getType() {
		return type;
	}

	/** Never null: empty when the server sends no params. */
	public List<NotificationParams> getParams() {
		return params;
	}
}
