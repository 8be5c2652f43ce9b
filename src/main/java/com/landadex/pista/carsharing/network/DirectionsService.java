/*
 * Asks the Google Maps Directions web service for a walking route between two points. It turns the
 * reply into a map holding the encoded overview polyline and the total duration and distance.
 * requestDirections builds a DirectionsTask and runs it with LoginRequestHandler.executeDirectly.
 * The task fetches through ApiClient.getWithKey using an absolute URL. Its onPostExecute sends the
 * reply to onDone or onFail based on the status field, then broadcasts a completion action.
 */
package com.landadex.pista.carsharing.network;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.landadex.pista.carsharing.LoginRequestHandler;
import com.landadex.pista.carsharing.http.ApiClient;
import com.landadex.pista.carsharing.task.GetRequestTask;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DirectionsService extends ServiceBase {

    /**
     * Created by getInstance on first use, keeping the first Context it is given.
     */
    protected static DirectionsService instance = null;

    public DirectionsService(Context context) {
        super(context);
    }

    public static DirectionsService getInstance(Context context) {
        if (instance == null) {
            instance = new DirectionsService(context);
        }
        return instance;
    }

    public void requestDirections(LatLng start, LatLng end, PendingIntent pending) {
        DirectionsTask task = new DirectionsTask(start, end, pending, this.context);
        // Runs directly, without the executeAfterLogin step that the user-bound services use.
        new LoginRequestHandler(this.context).executeDirectly(task);
    }


    public class DirectionsTask extends GetRequestTask {

        private LatLng origin;
        private LatLng destination;

        public DirectionsTask(LatLng origin, LatLng destination, PendingIntent pending, Context context) {
            super(pending, context);
            this.origin = origin;
            this.destination = destination;
        }

        @Override
        protected JSONObject makeRequest() throws Exception {
            // Uses the ApiClient singleton rather than the service's apiClient field, and the path
            // passed is an absolute URL, not one relative to the API base.
            return ApiClient.getInstance(this.context).getWithKey(this.getRequestPath(), null, this.getRequestParameters());
        }

        @Override
        public String getRequestPath() {
            return "https://maps.googleapis.com/maps/api/directions/json";
        }

        @Override
        public Map<String, String> getRequestParameters() {
            Map<String, String> requestParameters = new HashMap<String, String>();
            // Coordinates are joined as lat,lng using Java's double formatting; for example, 45.1
            // and 9.2 give "45.1,9.2". Every request also sends sensor=false and mode=walking.
            requestParameters.put("origin", origin.latitude + "," + origin.longitude);
            requestParameters.put("destination", destination.latitude + "," + destination.longitude);
            requestParameters.put("sensor", "false");
            requestParameters.put("mode", "walking");
            return requestParameters;
        }

        @Override
        protected void onCancelled() {
            if (loginHandler != null) {
                loginHandler.unregister();
            }
        }

        @Override
        public Serializable decodeResponse(JSONObject result) {

            int distance = 0;
            int duration = 0;

            Map<String, Object> directions = new HashMap<String, Object>();


            JSONArray routes = result.optJSONArray("routes");

            // Only the first route is read; any alternative routes are ignored.
            JSONObject route = routes.optJSONObject(0);
            String points = null;
            try {
                JSONObject overview = route.optJSONObject("overview_polyline");
                points = overview.optString("points");
            } catch (Exception ex) {
                // a missing polyline leaves the points value null
            }
            // Put even when null, so the points key is always in the result.
            directions.put("points", points);

            try {
                JSONArray legs = route.optJSONArray("legs");

                // Adds each leg's value fields. For example, legs of 300 s/400 m and 120 s/150 m
                // give duration 420 and distance 550. optInt yields 0 when a value is missing.
                for (int i = 0; i < legs.length(); i++) {
                    JSONObject leg = legs.getJSONObject(i);
                    JSONObject legDuration = leg.optJSONObject("duration");
                    JSONObject legDistance = leg.optJSONObject("distance");

                    duration += legDuration.optInt("value");
                    distance += legDistance.optInt("value");
                }
                directions.put("duration", duration);
                directions.put("distance", distance);
            } catch (Exception e) {
                // malformed legs leave duration and distance out
            }
            // The cast holds because HashMap is Serializable, and the values put here are String
            // and Integer.
            return (Serializable) directions;

        }

        @Override
        protected void onPostExecute(JSONObject response) {
            // Only status "OK" counts as success; any other status, or a missing one, goes to
            // onFail.
            if ("OK".equals(response.optString("status"))) {
                this.onDone(response);
            } else {
                this.onFail(response);
            }
            // Sent after either outcome. The action includes this task's hashCode, so a receiver
            // can match this particular task.
            context.sendBroadcast(new Intent("TASK_COMPLETED " + hashCode()));
        }
    }

}
