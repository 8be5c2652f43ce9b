/*
 * Posts the search criteria to the server and maps the reply into a SearchBooking. Gson works in
 * both directions: it serialises solutionCriteria into the request body and binds the response's
 * data object onto SearchBooking.
 */
package com.landadex.pista.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;

import com.google.gson.Gson;
import com.landadex.pista.carsharing.http.HttpMethod;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.model.SearchBooking;
import com.landadex.pista.carsharing.model.SearchSolutionCriteria;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchBookingTask extends AuthenticatedRequestTask {
	private SearchSolutionCriteria solutionCriteria;

	public SearchBookingTask(PendingIntent pIntent, Context context, SearchSolutionCriteria solutionCriteria) {
		super(pIntent, context);
		this.solutionCriteria = solutionCriteria;
	}

	@Override
	protected HttpMethod getHttpMethod() { 
		return HttpMethod.POST;
	}

	@Override
	public String getBodyParameters() {
		// Gson writes every non-null field of the criteria. A null criteria object serialises to
		// the text null.
		return new Gson().toJson(solutionCriteria);
	}

	@Override
	public Map<String, String> getRequestParameters() { 
		// Returns null instead of an empty map, unlike the GET tasks here, because this request's
		// parameters travel in the body.
		return null;
	}

	@Override
	public String getRequestPath() {
		return "soluzioni/ricerca";
	}

	@Override
	public Serializable decodeResponse(JSONObject responseJSON) {
		SearchBooking searchBooking = null;
		try {
			
			JSONObject dataJsonObject = responseJSON.getJSONObject("data");
			Gson jsonUtility = new Gson();
			// The org.json object is turned back into text so that Gson can bind it to
			// SearchBooking.
			searchBooking = jsonUtility.fromJson(dataJsonObject.toString(), SearchBooking.class);

		} catch (JSONException e) {
			Logger.error("***", e.getMessage());
		}

		// Null when the response has no data object.
		return searchBooking;
	}

	@Override
	protected boolean hasToManageStato() {
		return false;
	}
}
