/*
 * Saves whether the quick tour is shown at login, with a PUT of the Android platform settings. The
 * body carries the platform name and the repeatTour flag. The reply's top-level repeatTour flag
 * comes back to the caller inside a map.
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

public class ToggleQuickTourOnLoginTask extends AuthenticatedRequestTask {

	private Boolean showQuickTourOnLogin;

	public ToggleQuickTourOnLoginTask(PendingIntent pIntent, Context context, Boolean showQuickTourOnLogin) {
		super(pIntent, context);
		this.showQuickTourOnLogin = showQuickTourOnLogin;
	}

	@Override
	protected HttpMethod getHttpMethod() {
		return HttpMethod.PUT;
	}

	@Override
	public String getBodyParameters() {

		// Built with org.json. Putting a null Boolean removes the key instead of writing null, so
		// a null flag leaves only platform in the body.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("platform", "ANDROID");
			jsonObject.put("repeatTour", showQuickTourOnLogin);
		} catch (JSONException e) {
			Logger.error("***", e.getMessage());
		}

		// For example, true gives {"platform":"ANDROID","repeatTour":true}, though the key order
		// is not guaranteed.
		return jsonObject.toString();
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
		return "users/self/platforms/ANDROID/settings";
	}

	@Override
	public Serializable decodeResponse(JSONObject responseJSON) {

		// HashMap is Serializable, so the cast at the return holds. The map stays empty when
		// repeatTour cannot be read.
		Map<String, Object> dataResponse = new HashMap<String, Object>();

		try {
			// Read from the top level, not from data. getBoolean also accepts the strings "true"
			// and "false".
			dataResponse.put("repeatTour", responseJSON.getBoolean("repeatTour"));
		} catch (JSONException e) {
			Logger.error("***", e.getMessage());
		} catch (ClassCastException e) {
			Logger.error("***", e.getMessage());
		}

		return (Serializable)dataResponse;
	}

}
