package com.landadex.pista.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;

import com.landadex.pista.carsharing.http.HttpMethod;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Cancels a failed pickup, identifying the car by its scanned QR code: POST
 * pickup/{rentalId}/cancel with {"qrCode":code,"plate":null}. The response data is not read; the
 * caller resets the app state on success.
 */
public class AnnullaPickupQrCodeTask extends AuthenticatedRequestTask {

    private String qrCode;
    /** Set instead of the QR code by AnnullaPickupTargaTask. */
    protected String plate;
    private Long rentalId;

    public AnnullaPickupQrCodeTask(String qrCode, Long rentalId, PendingIntent pIntent, Context context) {
        super(pIntent, context);
        this.qrCode = qrCode;
        this.rentalId = rentalId;
    }

    @Override
    protected HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public String getRequestPath() {
        return "pickup/" + rentalId + "/cancel";
    }

    @Override
    public String getBodyParameters() {
        // new JSONObject(Map) keeps the one left null as JSON null.
        Map<String, String> params = new HashMap<String, String>();
        params.put("qrCode", qrCode);
        params.put("plate", plate);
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
    public Serializable decodeResponse(JSONObject responseJSON) {
        return null;
    }
}
