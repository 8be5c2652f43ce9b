/*
 * Fetches the rental history with a GET on noleggi/ and decodes the data array into a list of
 * RentalRecord objects. The query is limited through a last parameter taken from an integer
 * resource.
 */
package com.landadex.pista.carsharing.task;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.RentalRecord;
import com.landadex.pista.carsharing.http.HttpMethod;
import com.landadex.pista.carsharing.logging.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoricoNoleggiTask extends AuthenticatedRequestTask {
	
	/**
	 * Passes null for both pIntent and context, so a context must be in place before
	 * getRequestParameters runs, because that method reads a resource through it.
	 */
	protected StoricoNoleggiTask() {
		super(null, null);
	}

	@Override
	public Map<String, String> getRequestParameters() {
		Map<String, String> parameterMap = new HashMap<String, String>();
		// The value is the fifteen_minutes integer resource, written as a decimal string.
		parameterMap.put("last",Integer.toString(context.getResources().getInteger(R.integer.fifteen_minutes)) );
		return parameterMap;
	}

	@Override
	protected boolean hasToManageStato() {
		return true;
	}

	@Override
	public String getRequestPath() {
		return "noleggi/";
	}

	@Override
	public Serializable decodeResponse(JSONObject responseJSON) {
		// A missing data field leaves this list empty. An error partway through the array keeps
		// the records that were already added.
		List<RentalRecord> noleggi = new ArrayList<RentalRecord>();
		try {
			
			JSONArray responseJsonArray = (JSONArray) responseJSON.get("data");
			for(int i=0; i<responseJsonArray.length(); ++i){
				noleggi.add(new RentalRecord( (JSONObject) responseJsonArray.get(i), "user@mail.example")); 
			}
			
		} catch (JSONException e) {
			Logger.error("***", e.getMessage());
		}
		
		// ArrayList is Serializable, so this cast holds for the list built above.
		return (Serializable) noleggi;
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
