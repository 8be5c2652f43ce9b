/*
 * Confirms a vehicle drop-off by QR code. It sends an authenticated PUT to the rental path of the
 * rental id stored in AppStateManager, with a JSON body holding the code, position, accuracy and
 * state DROPOFF. Once the reply parses as a RentalDetail, the task stores that detail and moves
 * the current rental id to the recovery slot. It then clears the rental id, vehicle, pairing code
 * and booking code and sets the rental state to LIBERO. A rental id must already be stored before
 * the path is built.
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

public class ConfermaDropoffQrCodeTask extends AuthenticatedRequestTask {

	private Segnalazione segnalazione;
	private long idNoleggio;
	private String qrCode;
	private float accuracy;
	private double lat;
	private double lon;
	/**
	 * Kept so that getRequestPath and decodeResponse can reach AppStateManager with the
	 * constructor's context.
	 */
	private Context context ;


	public ConfermaDropoffQrCodeTask(String qrCode,Segnalazione segnalazione,
			PendingIntent pendingIntent,Context ctx, long idNoleggio,double lat,double lon,float accuracy) {
		super(pendingIntent, ctx);
		this.idNoleggio =idNoleggio;
		this.segnalazione = segnalazione;
		this.qrCode = qrCode;
		this.accuracy = accuracy;
		this.lat = lat;
		this.lon = lon;
		this.context = ctx ;

	}

	@Override
	public String getRequestPath() {
		// The stored Long id is narrowed to int before being appended, e.g. 42 gives
		// "users/self/rentals/42"; a null stored id makes this throw.
		return "users/self/rentals/"+AppStateManager.getInstance(context).getRentalId().intValue(); 

	}

	@Override
	public Map<String,String> getRequestParameters() {


		return null;
	}

	@Override
	public String getBodyParameters() {
		Map<String,String> params = new HashMap<String, String>();
		params.put("qrCode", qrCode);
		// The plate entry is put with a null value, so this variant carries only the QR code as
		// the vehicle reference.
		params.put("plate", null);
		// Position values travel as strings, e.g. latitude 45.46 becomes "45.46", and accuracy
		// 12.5f becomes "12.5".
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
		    AppStateManager.getInstance(context).setRentalDetail(result);
		    
		    // The order matters: the current rental id is copied to the recovery slot before the
		    // next line clears it, and swapping the two steps would store null.
		    AppStateManager.getInstance(context).setRecoveryRentalId(AppStateManager.getInstance(context).getRentalId());
		    AppStateManager.getInstance(context).setRentalId(null);
		    AppStateManager.getInstance(context).setVehicle(null);
		    AppStateManager.getInstance(context).setPairingCode("");
		    AppStateManager.getInstance(context).setBookingCode("");
		    AppStateManager.getInstance(context).setRentalState(AppStateManager.RentalState.LIBERO);
		    
		     
	     }catch(Exception e){
	    	 // Only a failure of the logging call itself resets result to null. Otherwise a detail
	    	 // parsed before a later state update threw is still returned, while the state may be
	    	 // partly cleared.
	    	 try{
					Logger.error( "***" ,e.getMessage());
	    	 }catch(Exception logException){
					Logger.error( "***" ,logException.getMessage());
					result = null;
	    	 }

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
