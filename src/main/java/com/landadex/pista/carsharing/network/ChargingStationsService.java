/*
 * Reads the charging-stations host from the stored company settings, then hands a GET task to a
 * LoginRequestHandler to run after login. The task builds its URL by joining that host with
 * "charging_stations", adds the point as lat/lon query parameters, and decodes the response's
 * "data" array into Colonnina objects. The service is shared through getInstance, and each search
 * replaces the login handler held by the service, which the task's onCancelled unregisters.
 */
package com.landadex.pista.carsharing.network;

import android.app.PendingIntent;
import android.content.Context;

import com.landadex.pista.carsharing.AppStateManager;
import com.landadex.pista.carsharing.LoginRequestHandler;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.model.Colonnina;
import com.landadex.pista.carsharing.model.ContextApp;
import com.landadex.pista.carsharing.task.GetRequestTask;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds the charging stations around a point. They are served by the host named in the company
 * settings (clientInformation.chargingStationsDomain, a base URL ending in '/').
 */
public class ChargingStationsService extends ServiceBase {

    /**
     * Created lazily by getInstance; once it exists, later calls ignore their Context argument.
     */
    protected static ChargingStationsService instance = null;

    public ChargingStationsService(Context context) {
        super(context);
    }

    public static ChargingStationsService getInstance(Context context) {
        if (instance == null) {
            instance = new ChargingStationsService(context);
        }
        return instance;
    }

    /**
     * GETs {domain}charging_stations?lat=..&lon=.. once logged in; the result is an
     * ArrayList of Colonnina. Without a configured domain nothing is fetched and pending is not
     * sent.
     */
    public void findChargingStations(double latitude, double longitude, PendingIntent pending) {
        ContextApp app = AppStateManager.getInstance(context).loadContextApp();
        // A missing ContextApp or missing client information counts the same as having no domain.
        String domain = app != null && app.getClientInformation() != null ? app.getClientInformation().getChargingStationsDomain() : null;
        if (domain == null || domain.length() == 0) {
            Logger.debug("CarSharing", "No charging stations domain, search skipped");
            return;
        }
        FindChargingStationsTask task = new FindChargingStationsTask(domain, latitude, longitude, pending, context);
        this.loginHandler = new LoginRequestHandler(this.context);
        this.loginHandler.executeAfterLogin(task);
    }

    public class FindChargingStationsTask extends GetRequestTask {

        private String domain;
        private double latitude;
        private double longitude;

        public FindChargingStationsTask(String domain, double latitude, double longitude, PendingIntent pending, Context context) {
            super(pending, context);
            this.domain = domain;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        public String getRequestPath() {
            return domain + "charging_stations";
        }

        @Override
        public Map<String, String> getRequestParameters() {
            Map<String, String> params = new HashMap<String, String>();
            // Double.toString gives e.g. "45.4642" for 45.4642, but exponent form such as "1.0E-4"
            // for magnitudes below 0.001.
            params.put("lat", Double.toString(latitude));
            params.put("lon", Double.toString(longitude));
            return params;
        }

        @Override
        protected void onCancelled() {
            // Reads the enclosing service's loginHandler field, which is the handler set by the
            // latest findChargingStations call.
            if (loginHandler != null)
                loginHandler.unregister();
        }

        @Override
        public Serializable decodeResponse(JSONObject result) {
            // Built before the try so that a response without a "data" array, which throws
            // JSONException, still yields an empty list rather than null.
            ArrayList<Colonnina> stations = new ArrayList<Colonnina>();
            try {
                // A station that fails to parse stops the loop; the stations built so far are
                // returned.
                JSONArray data = result.getJSONArray("data");
                for (int i = 0; i < data.length(); i++)
                    stations.add(new Colonnina(data.getJSONObject(i)));
            } catch (JSONException ex) {
                Logger.error("***", ex.getMessage());
            }
            return stations;
        }
    }
}
