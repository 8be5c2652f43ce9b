package com.landadex.pista.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;

import com.landadex.pista.carsharing.http.HttpMethod;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.model.Account;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Anonymous POST to account/activate that activates the registering user's account. The body is
 * the account JSON plus "email", which toJSONObject leaves out. The response data is not read.
 */
public class AttivazioneUtilizzatoreTask extends AnonymousRequestTask {
	private Account account;

	public AttivazioneUtilizzatoreTask(Account account, PendingIntent pIntent, Context context) {
		super(pIntent, context);
		this.account = account;
	}

	@Override
	protected HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}

	@Override
	public String getBodyParameters() {
		JSONObject body = account.toJSONObject();
		try {
			body.put("email", account.getEmail());
		} catch (JSONException e) {
			Logger.error("***", e.getMessage());
		}
		return body.toString();
	}

	@Override
	public Map<String, String> getRequestParameters() {
		return null;
	}

	@Override
	protected boolean hasToManageStato() {
		return false;
	}

	@Override
	public String getRequestPath() {
		return "account/activate";
	}

	@Override
	public Serializable decodeResponse(JSONObject responseJSON) {
		return null;
	}
}
