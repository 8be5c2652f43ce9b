/*
 * Posts a vehicle report for a rental: the Segnalazione, tagged with the given rental action, is
 * serialized as the JSON body of an authenticated POST to
 * "users/self/rentals/<id>/vehicle_reports". decodeResponse ignores the reply and returns 0L.
 */
package com.landadex.pista.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;

import com.landadex.pista.carsharing.Segnalazione;
import com.landadex.pista.carsharing.http.HttpMethod;
import com.landadex.pista.carsharing.logging.Logger;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONObject;

public class ConfermaPickupDropoffTask extends AuthenticatedRequestTask {

	private Segnalazione segnalazione;
	private long idNoleggio;
	private String action;

	public ConfermaPickupDropoffTask(Segnalazione segnalazione,
			PendingIntent pendingIntent,Context ctx, long idNoleggio,String action) {
		super(pendingIntent, ctx);

		this.idNoleggio =idNoleggio;
		this.segnalazione = segnalazione;
		this.action = action;

	}

	@Override
	protected HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}

	@Override
	public String getBodyParameters() {
		// This runs before setRentalAction on the next line, so the logged JSON reflects the
		// report as the caller passed it.
		Logger.debug("CarSharing2", segnalazione.toJsonString());
		// Mutates the caller's Segnalazione, so the action stays set on that object after the body
		// is built.
		segnalazione.setRentalAction(action);
		return segnalazione.toJsonString();
	}

	@Override
	public Map<String,String> getRequestParameters() {
		return null;
	}

	@Override
	protected boolean hasToManageStato() {

		return true;
	}

	@Override
	public String getRequestPath() {
		return "users/self/rentals/"+idNoleggio+"/vehicle_reports"; 

	}

	@Override
	public Serializable decodeResponse(JSONObject jo) {

		// A fixed value, whatever the server replies; the caller gets no data from the response
		// body.
		return 0L;
	}
}
