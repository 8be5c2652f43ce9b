/*
 * Starts a pickup from a scanned QR code by sending the code and the device location to the user's
 * rentals endpoint. On success it stores the returned rental in AppStateManager and moves the app
 * state to PICKUP. getHttpMethod and getRequestPath both read the stored rental id and state, so
 * they follow whatever AppStateManager holds when the base task calls them.
 */
package com.landadex.pista.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;

import com.google.gson.Gson;
import com.landadex.pista.carsharing.AppStateManager;
import com.landadex.pista.carsharing.http.HttpMethod;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.model.RentalDetail;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class InizioPickupQrCodeTask extends AuthenticatedRequestTask {

    Context context;
    private Location location;
    private String qrCodeValue;


    public InizioPickupQrCodeTask(String qrCodeValue, Location location,
                                  PendingIntent pIntent, Context context
                                  ) {

        super(pIntent, context);

        this.context = context;
        this.location = location;
        this.qrCodeValue = qrCodeValue;
    }

    @Override
    protected boolean hasToManageStato() {
        return true;
    }

    /**
     * PUT updates an existing rental only when the app is in PRE_PICKUP and a positive rental id
     * is stored; otherwise POST is used. Example: PRE_PICKUP with id 7 gives PUT, and PICKUP with
     * id 7 gives POST.
     */
    @Override
    protected HttpMethod getHttpMethod() {
        return ( AppStateManager.getInstance(context).getRentalState().equals(AppStateManager.RentalState.PRE_PICKUP) &&
                AppStateManager.getInstance(context).getRentalId() > 0 )
                ? HttpMethod.PUT : HttpMethod.POST;
    }

    /**
     * A positive id is appended as an int, so 7 gives users/self/rentals/7. Zero or a negative id
     * targets users/self/rentals, which means a POST made while an id is stored still goes to the
     * id path.
     */
    @Override
    public String getRequestPath() {
        return AppStateManager.getInstance(context).getRentalId() > 0 ? "users/self/rentals/" +
                AppStateManager.getInstance(context).getRentalId().intValue() : "users/self/rentals";
    }

    @Override
    public Map<String, String> getRequestParameters() {
        return null;
    }

    @Override
    public Serializable decodeResponse(JSONObject response) {

        HashMap<String, String> emptyResult = new HashMap<String, String>();
        Serializable result = null;

        try {

            // The whole reply, not a data member, is mapped to RentalDetail. result is set before
            // the state updates, so if a setter throws, the detail is still returned; if Gson
            // throws, result stays null.
            RentalDetail rentalDetail = new Gson().fromJson(response.toString(), RentalDetail.class);
            result = rentalDetail;

            AppStateManager.getInstance(context).setRentalId(rentalDetail.getRentalId());
            //aggiorno i dati del rentalId
            AppStateManager.getInstance(context).setRentalDetail(rentalDetail);
            AppStateManager.getInstance(context).setPairingCode(rentalDetail.getPlate());
            //aggiorno lo stato della app
            AppStateManager.getInstance(context).setRentalState(AppStateManager.RentalState.PICKUP);


        } catch (Exception e) {


            // The empty map is returned only if logging the first error itself throws.
            try {

                Logger.error("***", e.getMessage());

            } catch (Exception ex) {
                Logger.error("***", ex.getMessage());
                result = emptyResult;
            }

        }

        return result;

    }

    /**
     * The car is identified by qrCode, so plate is null. location must be non-null here, and its
     * coordinates and accuracy are sent as JSON strings, not numbers.
     */
    @Override
    public String getBodyParameters() {

        Map<String, String> parameters = new HashMap<>();
        parameters.put("qrCode", qrCodeValue);
        parameters.put("plate", null);
        parameters.put("latitude", Double.toString(location.getLatitude()));
        parameters.put("longitude", Double.toString(location.getLongitude()));
        parameters.put("accuracy", Float.toString(location.getAccuracy()));
        parameters.put("state", "PICKUP");

        return new JSONObject(parameters).toString();
    }

}
