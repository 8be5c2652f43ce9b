/*
 * Sends the user's account with a PUT to users/self/patch and turns the reply's data object back
 * into an Account. The body is the account's own JSON form.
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

public class UpdateAccountTask extends AuthenticatedRequestTask {
	/**
	 * May be null; getBodyParameters then returns a null body instead of failing.
	 */
	private Account account;

	public UpdateAccountTask(Account account, PendingIntent pIntent, Context context) {
		super(pIntent, context);
		this.account = account;
	}

	@Override
	protected HttpMethod getHttpMethod() {
		return HttpMethod.PUT;
	}

	@Override
	public String getBodyParameters() {
		return (account != null) ? account.toJSONString() : null;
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
		return "users/self/patch";
	}

	@Override
	public Serializable decodeResponse(JSONObject responseJSON) {
		// Stays null when data is missing or not an object, so onDone then sends a null data
		// extra.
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
