/*
 * Fetches the vehicle list with a GET on vehicles, with no query parameters or body. Each element
 * of the reply's data array is turned into a Veicolo. hasToManageStato returns true.
 */
package com.landadex.pista.carsharing.task;

import com.landadex.pista.carsharing.http.HttpMethod;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.model.Veicolo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehiclesTask extends AuthenticatedRequestTask {
	
	/**
	 * Passes null for both pIntent and context to the base class.
	 */
	protected VehiclesTask() {
		super(null, null);
	}

	@Override
	public Map<String, String> getRequestParameters() {
		return null;
	}

	@Override
	protected boolean hasToManageStato() {
		return true;
	}

	@Override
	public String getRequestPath() {
		return "vehicles";
	}

	@Override
	public Serializable decodeResponse(JSONObject responseJSON) {
		// A missing data field leaves this list empty. A failure partway through the array keeps
		// the vehicles already added.
		List<Veicolo> vehicles = new ArrayList<Veicolo>();
		try {
			
			JSONArray responseJsonArray = (JSONArray) responseJSON.get("data");
			for(int i=0; i<responseJsonArray.length(); ++i){
				vehicles.add(new Veicolo( (JSONObject) responseJsonArray.get(i))); 
			}
			
		} catch (JSONException e) {
			Logger.error("***", e.getMessage());
		}
		// ArrayList is Serializable, so this cast holds for the list built above.
		return (Serializable) vehicles;
	}

	@Override
	protected HttpMethod getHttpMethod() {
		return HttpMethod.GET;
	}

	@Override
	public String getBodyParameters() {
		return null;
	}



}
