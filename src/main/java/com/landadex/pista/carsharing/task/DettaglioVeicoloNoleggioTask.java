/*
 * Fetches the vehicles of a rental with an authenticated GET to "noleggio/<id>/veicolo".
 * decodeResponse builds a Veicolo from each object in the reply's "data" array, passing the JSON
 * object straight to the Veicolo constructor rather than through Gson. A list is returned even
 * when decoding fails.
 */
package com.landadex.pista.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;

import com.landadex.pista.carsharing.http.HttpMethod;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.model.Veicolo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DettaglioVeicoloNoleggioTask extends AuthenticatedRequestTask {
    private Long idNoleggio;

    /**
     * Leaves the pending intent, the context and idNoleggio null, so the path would become
     * "noleggio/null/veicolo".
     */
    protected DettaglioVeicoloNoleggioTask(){
        super(null,null);
    }

    public DettaglioVeicoloNoleggioTask(PendingIntent pendingIntent, Context ctx, Long idNoleggio) {
        super(pendingIntent, ctx);
        this.idNoleggio = idNoleggio;
    }

    @Override
    protected boolean hasToManageStato() {
        return true;
    }

    @Override
    public String getRequestPath() {
        return "noleggio/"+idNoleggio+"/veicolo";
    }

    @Override
    public Serializable decodeResponse(JSONObject jo) {
    	
        // Created before parsing, so a reply without "data" gives an empty list, never null.
        ArrayList<Veicolo> veicoli = new ArrayList<Veicolo>();
        try{
            // jo.get throws JSONException when "data" is absent, and the catch below then leaves
            // the list empty.
            JSONArray ja = (JSONArray)jo.get("data");
            for (int i = 0; i < ja.length(); i++) {
                // Each element is cast to JSONObject and handed to the Veicolo constructor in
                // array order.
                veicoli.add(new Veicolo((JSONObject)ja.get(i)));
            }
            
        }catch(JSONException e){
        	Logger.error("***",e.getMessage());
        }
        return veicoli;
    }

	@Override
	public Map<String, String> getRequestParameters() {
		// An empty map rather than null, so no query parameters are sent.
		return new HashMap<String,String>();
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
