/*
 * Asks the server to retry the pickup of one rental with a GET, and hands back the timeout from
 * the reply as a long. hasToManageStato returns true here.
 */
package com.landadex.pista.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;

import com.landadex.pista.carsharing.http.HttpMethod;
import com.landadex.pista.carsharing.logging.Logger;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RetryPickupTask extends AuthenticatedRequestTask {
	private long idNoleggio;

	public RetryPickupTask(long idNoleggio, PendingIntent pIntent, Context context) {
		super(pIntent, context);
		this.idNoleggio = idNoleggio;
	}

	@Override
	protected HttpMethod getHttpMethod() {
		return HttpMethod.GET;
	}

	@Override
	public String getBodyParameters() {
		return null;
	}

	@Override
	public Map<String, String> getRequestParameters() {
		return new HashMap<String, String>();
	}

	@Override
	protected boolean hasToManageStato() {
		return true;
	}

	@Override
	public String getRequestPath() {
		// For example, idNoleggio 42 gives pickup/42/retry.
		return "pickup/"+idNoleggio+"/retry";
	}

	@Override
	public Serializable decodeResponse(JSONObject responseJSON) {
		// Returned as is when data is missing, has more than one field, or its single field is not
		// a usable timeout. For example, {"timeout":30} yields 30, while {"timeout":30,"x":1}
		// yields 0.
		long timeout = 0;
		try {
			// the timeout is read only when "data" holds exactly one field
			JSONObject dataJsonObject = responseJSON.getJSONObject("data");
			if (dataJsonObject.length() == 1) {
				timeout = dataJsonObject.getLong("timeout");
			}
		} catch (JSONException e) {
			Logger.error("***", e.getMessage());
		}
		
		// The long is boxed to a Long, which is what goes out as the Serializable data extra.
		return timeout;
	}
}
