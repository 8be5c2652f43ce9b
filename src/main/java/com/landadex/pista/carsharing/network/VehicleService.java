/*
 * Fetches vehicles and parking lots for the signed-in user: a single vehicle by id, the available
 * vehicles, and the user's parking lots. Each public method builds a GET task, stores a fresh
 * LoginRequestHandler on the service, and runs the task after login. A single-vehicle reply
 * becomes a Veicolo built from the JSON. List replies arrive as a data array, turned into Veicolo
 * objects or, through Gson, into CurrentParkingLot objects.
 */
package com.landadex.pista.carsharing.network;

import android.app.PendingIntent;
import android.content.Context;

import com.google.gson.Gson;
import com.landadex.pista.carsharing.LoginRequestHandler;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.model.CurrentParkingLot;
import com.landadex.pista.carsharing.model.Veicolo;
import com.landadex.pista.carsharing.task.GetRequestTask;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleService extends ServiceBase {

    protected static VehicleService instance = null;

    public VehicleService(Context context) {
        super(context);
    }

    /**
     * Created on first use, keeping the first Context it is given.
     */
    public static VehicleService getInstance(Context context) {
        if (instance == null) {
            instance = new VehicleService(context);
        }
        return instance;
    }

    /**
     * Request inputs are stored on the shared service instance. FetchVehicleTask copies vehicleId
     * when it is created, so a later fetchVehicle does not change the vehicle it asks for.
     */
    public String vehicleId;
    public String parkingLotId;

    public void fetchAvailableVehicles(PendingIntent pending, String parkingLotId) {
        FetchAvailableVehiclesTask task = new FetchAvailableVehiclesTask(pending, context);
        Logger.debug("CarSharing", task.toString());
        this.parkingLotId = parkingLotId;
        this.loginHandler = new LoginRequestHandler(this.context);
        this.loginHandler.executeAfterLogin(task);
    }

    public void fetchVehicle(PendingIntent pending, String vehicleId) {
        // Set before the task is created, because the task copies this field when it is made.
        this.vehicleId = vehicleId;
        FetchVehicleTask task = new FetchVehicleTask(pending, context);
        Logger.debug("CarSharing", task.toString());
        this.loginHandler = new LoginRequestHandler(this.context);
        this.loginHandler.executeAfterLogin(task);
    }

    public void fetchParkingLots(PendingIntent pending) {
        FetchParkingLotsTask task = new FetchParkingLotsTask(pending, context);
        Logger.debug("CarSharing", task.toString());
        this.loginHandler = new LoginRequestHandler(this.context);
        this.loginHandler.executeAfterLogin(task);
    }

    public class FetchVehicleTask extends GetRequestTask {

        /**
         * Field initializers run after super returns and before the constructor body, so this
         * takes the value held at that moment. fetchVehicle(p, "A") then fetchVehicle(q, "B") give
         * tasks for vehicles/A and vehicles/B, even if the first runs later.
         */
        private final String vehicleId = VehicleService.this.vehicleId;

        public FetchVehicleTask(PendingIntent pending, Context context) {
            super(pending, context);
        }

        @Override
        public String getRequestPath() {
            // String concatenation turns a null vehicleId into the path vehicles/null.
            return "vehicles/" + vehicleId;
        }

        @Override
        public Map<String, String> getRequestParameters() {
            return null;
        }

        @Override
        protected void onCancelled() {
            if (loginHandler != null)
                loginHandler.unregister();
        }

        @Override
        public Serializable decodeResponse(JSONObject result) {
            Veicolo vehicle = null;
            try {
                // If the Veicolo constructor throws JSONException, the error is logged and the
                // result is null.
                vehicle = new Veicolo(result);
            } catch (JSONException ex) {
                Logger.error("***", ex.getMessage());
            }
            return vehicle;
        }
    }

    public class FetchAvailableVehiclesTask extends GetRequestTask {

        public FetchAvailableVehiclesTask(PendingIntent pending, Context context) {
            super(pending, context);
        }

        @Override
        public String getRequestPath() {
            return "vehicles/availables";
        }

        @Override
        public Map<String, String> getRequestParameters() {
            return null;
        }

        @Override
        protected void onCancelled() {
            if (loginHandler != null)
                loginHandler.unregister();
        }

        @Override
        public Serializable decodeResponse(JSONObject result) {
            ArrayList<Veicolo> vehicles = new ArrayList<Veicolo>();
            try {
                // A missing data key logs and returns an empty list. An element that fails in the
                // Veicolo constructor stops the loop, keeping the vehicles built before it.
                JSONArray vehicleArray = (JSONArray) result.get("data");
                for (int i = 0; i < vehicleArray.length(); i++)
                    vehicles.add(new Veicolo((JSONObject) vehicleArray.get(i)));
            } catch (JSONException ex) {
                Logger.error("***", ex.getMessage());
            }
            return vehicles;
        }
    }

    public class FetchParkingLotsTask extends GetRequestTask {

        public FetchParkingLotsTask(PendingIntent pending, Context context) {
            super(pending, context);
        }

        @Override
        public String getRequestPath() {
            return "users/self/parking_lots";
        }

        @Override
        public Map<String, String> getRequestParameters() {
            return null;
        }

        @Override
        protected void onCancelled() {
            if (loginHandler != null)
                loginHandler.unregister();
        }

        @Override
        public Serializable decodeResponse(JSONObject result) {
            ArrayList<CurrentParkingLot> parkingLots = new ArrayList<CurrentParkingLot>();
            try {
                // A missing data key gives an empty list. Each element is turned back into text
                // and parsed by a new Gson into a CurrentParkingLot.
                JSONArray parkingLotsArray = (JSONArray) result.get("data");
                for (int i = 0; i < parkingLotsArray.length(); i++)
                    parkingLots.add(new Gson().fromJson(parkingLotsArray.get(i).toString(), CurrentParkingLot.class));
            } catch (JSONException ex) {
                Logger.error("***", ex.getMessage());
            }
            return parkingLots;
        }
    }
}
