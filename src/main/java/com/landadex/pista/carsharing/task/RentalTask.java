/*
 * Lists, reads or creates rentals of the signed-in user through users/self/rentals. The case is
 * chosen by two fields the constructors set: rentalId, where -1 means no specific rental, and a
 * private RentalMethod. Every getter uses this pair. The list case adds state=CLOSED and decodes a
 * data array. The single and create cases decode the whole reply as one RentalDetail. Only non-GET
 * methods send a JSON body, built from the pickup fields.
 */
package com.landadex.pista.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;

import com.google.gson.Gson;
import com.landadex.pista.carsharing.http.HttpMethod;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.model.RentalDetail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RentalTask extends AuthenticatedRequestTask {

    /**
     * -1 means "no specific rental".
     */
    private long rentalId;
    /**
     * Set by the constructor and mapped one to one onto HttpMethod by getHttpMethod.
     */
    private RentalMethod method;
    /**
     * initPickupFields sets at most one of plate and qrCode; the other stays null.
     */
    private String plate = null;
    private String qrCode = null;
    private String state;
    private Location location;
    /**
     * Copied from location when the task is built, so the body reflects the location at
     * construction time.
     */
    private float accuracy;
    private double longitude;
    private double latitude;

    /**
     * Caso in cui io voglia la lista dei dettagli di tutti i noleggi di un utente.
     */
    public RentalTask(PendingIntent pIntent, Context context) {
        super(pIntent, context);

        this.rentalId = -1;
        this.method = RentalMethod.GET;
    }

    /**
     * Caso in cui io voglia un noleggio specifico.
     */
    public RentalTask(PendingIntent pIntent, Context context, long idRental) {
        super(pIntent, context);

        this.rentalId = idRental;
        this.method = RentalMethod.GET;
    }

    /**
     * Caso in cui io voglia creare un nuovo noleggio.
     */
    public RentalTask(PendingIntent pIntent, Context context,
                      String stateOfPickup, Location location, String value, Boolean isQrCode) {
        super(pIntent, context);

        this.rentalId = -1;
        this.method = RentalMethod.POST;

        // location must not be null, because initPickupFields reads it at once.
        initPickupFields(stateOfPickup, location, isQrCode, value);
    }

    /**
     * isQrCode is unboxed, so a null value throws NullPointerException. True stores value as the
     * QR code; false stores it as the plate.
     */
    private void initPickupFields(String stateOfPickup, Location location,
                                   Boolean isQrCode, String value) {

        this.state = stateOfPickup;
        this.location = location;
        this.accuracy = location.getAccuracy();
        this.longitude = location.getLongitude();
        this.latitude = location.getLatitude();

        if (isQrCode) {

            this.qrCode = value;

        } else {

            this.plate = value;

        }
    }

    @Override
    protected boolean hasToManageStato() {
        return false;
    }

    @Override
    protected HttpMethod getHttpMethod() {
        HttpMethod result;

        switch (method) {
            case GET:
                result = HttpMethod.GET;
                break;
            case POST:
                result = HttpMethod.POST;
                break;
            case PUT:
                result = HttpMethod.PUT;
                break;
            default:
                result = HttpMethod.GET;
                break;
        }

        return result;
    }

    /**
     * Example: -1 gives users/self/rentals, and 42 gives users/self/rentals/42.
     */
    @Override
    public String getRequestPath() {
        return rentalId == -1 ? "users/self/rentals" : "users/self/rentals/" + rentalId;
    }

    /**
     * GET sends no body. Otherwise the map holds Object values, so latitude, longitude and
     * accuracy are written as JSON numbers, unlike the string values used by the pickup tasks.
     */
    @Override
    public String getBodyParameters() {
        // dichiarazione parametri eventuali

        String result;

        if (method == RentalMethod.GET) {

            result = null;

        } else {

            Map<String, Object> parameters = new HashMap<>();

            /*
            se GET --> null
            se POST --> in base al caso
            */
            parameters.put("plate", plate);
            parameters.put("qrCode", qrCode);
            parameters.put("state", state);
            parameters.put("latitude", latitude);
            parameters.put("longitude", longitude);
            parameters.put("accuracy", accuracy);

            result = new JSONObject(parameters).toString();
        }

        return result;
    }

    @Override
    public Map<String, String> getRequestParameters() {
        // Only the all-rentals GET gets a query string, which limits the list to state CLOSED.
        if (rentalId == -1 && method == RentalMethod.GET) {
            // RENTALS
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("state", "CLOSED");
            return parameters;
        } else {
            return null;
        }
    }

    @Override
    public Serializable decodeResponse(JSONObject response) {
        Serializable result;

        // The list case reads the data array and re-serializes and maps each element. A
        // JSONException keeps the rentals converted before it.
        if (rentalId == -1 && method == RentalMethod.GET) {

            // RENTALS

            ArrayList<RentalDetail> listaNoleggi = new ArrayList<RentalDetail>();
            try {

                JSONArray data = (JSONArray) response.get("data");
                for (int i = 0; i < data.length(); i++) {

                    // la conversione
                    listaNoleggi.add(new Gson().fromJson(data.get(i).toString(), RentalDetail.class));

                }
            } catch (JSONException exc) {
                Logger.error("***", exc.getMessage());
            }

            result = listaNoleggi;

        } else {
            // RENTALID
            Logger.error("CarSharing", "StatoNoleggioRT json: " + response.toString());
            // Every other case, including a POST that creates a rental, maps the whole reply to
            // RentalDetail, and any failure gives null.
            try {

                result = new Gson().fromJson(response.toString(), RentalDetail.class);

            } catch (Exception e1) {

                Logger.error("***", e1.getMessage());
                result = null;


            }
            Logger.error("CarSharing", "StatoNoleggioRT: " + result);

        }

        return result;
    }

    private enum RentalMethod {
        GET, POST, PUT
    }
}
