/*
 * Fetches one rental's details with an authenticated GET to "noleggio/<id>/dettaglio" and builds a
 * RentalDetail2 from the reply's "data" object. getJSONObject throws JSONException when "data" is
 * missing or is not an object, and the task then returns null.
 */
package com.landadex.pista.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;

import com.landadex.pista.carsharing.RentalDetail2;
import com.landadex.pista.carsharing.http.HttpMethod;
import com.landadex.pista.carsharing.logging.Logger;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DettaglioNoleggioTask extends AuthenticatedRequestTask {	
	
	private Long idNoleggio;

	/**
	 * Leaves the pending intent, the context and idNoleggio null, so a task built this way would
	 * request "noleggio/null/dettaglio".
	 */
	protected DettaglioNoleggioTask(){
		super(null,null);
	}

	public DettaglioNoleggioTask(PendingIntent pendingIntent, Context ctx, Long idNoleggio) {
		super(pendingIntent, ctx);
		this.idNoleggio = idNoleggio;
	}
	
	@Override
	public String getRequestPath() {
		return "noleggio/"+idNoleggio+"/dettaglio";
	}

	@Override
	public Map<String,String> getRequestParameters() {
		// An empty map rather than null, so no query parameters are sent.
		return new HashMap<String,String>();
	}

	@Override
	public String getBodyParameters() {
		return null;
	}

	@Override
	public Serializable decodeResponse(JSONObject jo) {
		RentalDetail2 dettaglio = null ;
		try {
		    dettaglio = new RentalDetail2(jo.getJSONObject("data"));
		}catch(JSONException e){
			// The failure is only logged, and the caller receives null instead of a detail.
			Logger.error("***",e.getMessage());
		}
		return dettaglio;
	}
	
	@Override
	protected boolean hasToManageStato() {
		return true;
	}

	@Override
	protected HttpMethod getHttpMethod() {
		return HttpMethod.GET;
	}

}
