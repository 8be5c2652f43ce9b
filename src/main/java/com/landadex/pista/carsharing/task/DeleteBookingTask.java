/*
 * Cancels a rental booking with an authenticated PUT to "users/self/rentals/<id>", sending the
 * given plate, a null QR code, state CANCELLED and zero position values. Once the reply parses as
 * a RentalDetail, the task clears the stored recovery id, rental detail, rental id, pairing code
 * and booking code, and sets the rental state to LIBERO. The path uses the id passed in, not the
 * rental id stored in AppStateManager, and the stored vehicle is left as it is.
 */
package com.landadex.pista.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;

import com.google.gson.Gson;
import com.landadex.pista.carsharing.AppStateManager;
import com.landadex.pista.carsharing.http.HttpMethod;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.model.RentalDetail;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DeleteBookingTask extends AuthenticatedRequestTask {

    private Long id ;
    private String plate;
    private Context context;

    public DeleteBookingTask(PendingIntent pendingIntent, Context ctx,Long id,String plate) {
        super(pendingIntent, ctx);
        this.context = ctx ;
        this.plate = plate;
        this.id = id ;
    }

    @Override
    protected HttpMethod getHttpMethod() {
        return HttpMethod.PUT;
    }

    @Override
    public String getBodyParameters() {

        Map<String,String> params = new HashMap<String, String>();
        params.put("plate", plate);
        params.put("qrCode", null);
        params.put("state", "CANCELLED");
        // The position fields are sent as the string "0" because a cancellation carries no real
        // location here.
        params.put("latitude", "0");
        params.put("longitude", "0");
        params.put("accuracy", "0");

        return new JSONObject(params).toString();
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
        // The id must be non-null; it is narrowed to int, e.g. 15 gives "users/self/rentals/15".
        return "users/self/rentals/"+id.intValue(); 
    }

    @Override
    public Serializable decodeResponse(JSONObject jo) {

        RentalDetail result = null;
        try{
            Gson gson = new Gson();
            result= gson.fromJson(jo.toString(),RentalDetail.class);

            // The recovery id is cleared here, while the drop-off tasks set it from the current
            // rental id.
            AppStateManager.getInstance(context).setRecoveryRentalId(null);
            AppStateManager.getInstance(context).setRentalDetail(null);
            AppStateManager.getInstance(context).setRentalId(null);
            AppStateManager.getInstance(context).setPairingCode("");
            AppStateManager.getInstance(context).setBookingCode("");
            AppStateManager.getInstance(context).setRentalState(AppStateManager.RentalState.LIBERO);


        }catch(Exception e){
            // Only a failure of the logging call itself resets result to null; a detail parsed
            // before a state update threw is still returned.
            try{
                Logger.error( "***" ,e.getMessage());
            }catch(Exception logException){
                Logger.error( "***" ,logException.getMessage());
                result = null;
            }
        }

        return result;
    }
}
