/*
 * Confirms a vehicle drop-off by plate (targa) instead of QR code. It sends an authenticated PUT
 * to the rental path of the rental id stored in AppStateManager, with plate, position, accuracy
 * and state DROPOFF. After the reply parses, the task clears the stored rental detail and vehicle,
 * moves the rental id to the recovery slot, clears the rental id, pairing code and booking code,
 * and sets LIBERO. The parsed RentalDetail is returned to the caller but not stored.
 */
package com.landadex.pista.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;

import com.google.gson.Gson;
import com.landadex.pista.carsharing.AppStateManager;
import com.landadex.pista.carsharing.Segnalazione;
import com.landadex.pista.carsharing.http.HttpMethod;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.model.RentalDetail;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ConfermaDropoffTargaTask extends AuthenticatedRequestTask {

	private Context context;
	private String targa;
	/**
	 * Boxed values are unboxed by the toString calls in getBodyParameters, so lat, lon and
	 * accuracy must be non-null when the body is built.
	 */
	private Float accuracy;
	private Double lat;
	private Double lon;

	public ConfermaDropoffTargaTask(String targa,Segnalazione segnalazione,
			PendingIntent pendingIntent,Context ctx, Double lat,Double lon,Float accuracy) {
		super(pendingIntent, ctx);
		this.lat = lat;
		this.lon = lon;
		this.accuracy = accuracy;
	    this.context = ctx;
	    this.targa = targa;
	}

	@Override
	public String getRequestPath() {
		// Needs a rental id already stored in AppStateManager; the Long is narrowed to int, e.g.
		// 42 gives "users/self/rentals/42".
		return "users/self/rentals/"+AppStateManager.getInstance(context).getRentalId().intValue();
	}

	@Override
	public Map<String,String> getRequestParameters() {


		return null;
	}

	@Override
	public String getBodyParameters() {
		Map<String,String> params = new HashMap<String, String>();
		// The QR code entry is null because this variant identifies the vehicle by plate.
		params.put("qrCode", null);
		params.put("plate", targa);
		params.put("latitude", Double.toString(lat));
		params.put("longitude", Double.toString(lon));
		params.put("accuracy", Float.toString(accuracy));
		params.put("state", "DROPOFF");

		return new JSONObject(params).toString();
	}

	@Override
	public Serializable decodeResponse(JSONObject jo) {
		
		RentalDetail result = null;
	     try{	
	    	Gson gson = new Gson();
		    result= gson.fromJson(jo.toString(),RentalDetail.class);
		    
		    AppStateManager.getInstance(context).setRentalDetail(null);
		    AppStateManager.getInstance(context).setVehicle(null);
		    // This copy must come before the next line, which clears the rental id; the recovery
		    // slot would otherwise receive null.
		    AppStateManager.getInstance(context).setRecoveryRentalId(AppStateManager.getInstance(context).getRentalId());
		    AppStateManager.getInstance(context).setRentalId(null);
		    AppStateManager.getInstance(context).setPairingCode("");
		    AppStateManager.getInstance(context).setBookingCode("");
		    AppStateManager.getInstance(context).setRentalState(AppStateManager.RentalState.LIBERO);
		    
		     
	     }catch(Exception e){
					// Any exception from parsing or from a state update is only logged. result
					// keeps whatever Gson produced, which is null if parsing itself failed.
					Logger.error( "***" ,e.getMessage());

	     }

		return result;
	}

	@Override
	protected boolean hasToManageStato() {

		return false;
	}

	@Override
	protected HttpMethod getHttpMethod() {
		return HttpMethod.PUT;
	}
}
