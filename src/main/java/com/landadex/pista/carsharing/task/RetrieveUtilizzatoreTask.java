/*
 * Reads one Account by email with a GET and no query parameters or body, running through
 * AnonymousRequestTask. The response's data object is turned into an Account for the caller.
 */
package com.landadex.pista.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;

import com.landadex.pista.carsharing.http.HttpMethod;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.model.Account;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RetrieveUtilizzatoreTask extends AnonymousRequestTask {
	private String email;

	public RetrieveUtilizzatoreTask(String email, PendingIntent pIntent, Context context) {
		super(pIntent, context);
		this.email = email;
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
		return false;
	}

	@Override
	public String getRequestPath() {
		return "account/"+email+"/read";
	}

	@Override
	public Serializable decodeResponse(JSONObject responseJSON) {
		// Stays null when data is missing or not an object, so the caller then receives a null
		// data extra.
		Account utilizzatore = null;
		try {

			JSONObject dataJsonObject = responseJSON.getJSONObject("data");
			utilizzatore = new Account(dataJsonObject);

		} catch (JSONException e) {
			Logger.error("***", e.getMessage());
		}

		return utilizzatore;
	}

}
