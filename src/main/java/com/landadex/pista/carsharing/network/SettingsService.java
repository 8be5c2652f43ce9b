/*
 * Reads account state and the Android settings for the signed-in user, and writes the push id.
 * fetchState and fetchSettings each store a fresh LoginRequestHandler on the service and run their
 * GET task after login. Each task decodes its reply into a map of named values. updatePushId sends
 * a PUT to the settings path that FetchSettingsTask reads, starting its task with doExecute and no
 * login step. Each decoder logs JSON and cast errors and returns the keys it put before the
 * failure.
 */
package com.landadex.pista.carsharing.network;

import android.app.PendingIntent;
import android.content.Context;

import com.landadex.pista.carsharing.LoginRequestHandler;
import com.landadex.pista.carsharing.http.HttpMethod;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.task.AuthenticatedRequestTask;
import com.landadex.pista.carsharing.task.GetRequestTask;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsService extends ServiceBase {

    protected static SettingsService instance = null;

    public SettingsService(Context context) {
        super(context);
    }

    public static SettingsService getInstance(Context context) {
        if(instance == null){
            instance = new SettingsService(context);
        }
        return instance;
    }

    /**
     * Runs FetchStateTask (users/self/state): the ids of the current rental and booking and the
     * server time. fetchSettings runs FetchSettingsTask.
     */
    public void fetchState(PendingIntent pending) {
        FetchStateTask task = new FetchStateTask(pending, context);
        Logger.debug("CarSharing", task.toString());
        this.loginHandler = new LoginRequestHandler(this.context);
        this.loginHandler.executeAfterLogin(task);
    }

    public void updatePushId(String pushId, PendingIntent pending) {
        UpdatePushIdTask task = new UpdatePushIdTask(pushId, pending, context);
        Logger.debug("CarSharing", task.toString());
        // doExecute starts the task without a LoginRequestHandler, so no login step comes first.
        task.doExecute();
    }

    public void fetchSettings(PendingIntent pending) {
        FetchSettingsTask task = new FetchSettingsTask(pending, context);
        Logger.debug("CarSharing", task.toString());
        this.loginHandler = new LoginRequestHandler(this.context);
        this.loginHandler.executeAfterLogin(task);
    }


    public class FetchStateTask extends GetRequestTask {

        public FetchStateTask(PendingIntent pending, Context context) {
            super(pending, context);
        }

        @Override
        public String getRequestPath() {
            return "users/self/state";
        }

        @Override
        public Map<String, String> getRequestParameters() {
            return null;
        }

        @Override
        protected void onCancelled() {
            if(loginHandler!=null)
                loginHandler.unregister();
        }

        @Override
        public Serializable decodeResponse(JSONObject result) {
            Map<String, Object> response = new HashMap<String, Object>();
            try {
                // get throws when a key is absent, so a missing idRental also skips idBooking and
                // serverTime. An id holding JSON null is put as null, so update() clears it; a
                // null serverTime is left out.
                // {"idRental":null,"idBooking":12,"serverTime":"x"} yields all three keys, idRental
                // null, while {"idBooking":12} yields an empty map.
                if (result.get("idRental") != null)
                    response.put("idRental", result.isNull("idRental") ? null : result.getLong("idRental"));
                if (result.get("idBooking") != null)
                    response.put("idBooking", result.isNull("idBooking") ? null : result.getLong("idBooking"));
                // get never returns Java null, so it is the JSONObject.NULL comparison that leaves
                // a null serverTime out.
                if (result.get("serverTime") != null && result.get("serverTime") != JSONObject.NULL)
                    response.put("serverTime", result.getString("serverTime"));
            } catch (JSONException ex) {
                Logger.error("***", ex.getMessage());
            } catch (ClassCastException ex) {
                Logger.error("***", ex.getMessage());
            }
            // The cast holds because HashMap is Serializable, and its values are Long, String or
            // null.
            return (Serializable) response;
        }
    }

    /**
     * Sends the push id with a PUT to the Android settings path, and decodes
     * mobilePushNotificationId from the reply.
     */
    public class UpdatePushIdTask extends AuthenticatedRequestTask {

        private String pushId;

        public UpdatePushIdTask(String pushId, PendingIntent pending, Context context) {
            super(pending, context);
            this.pushId = pushId;
        }

        @Override
        public String getRequestPath() {
            return "users/self/platforms/ANDROID/settings";
        }

        @Override
        public Map<String, String> getRequestParameters() {
            return new HashMap<String, String>();
        }

        @Override
        public void onCancelled() {
            if(loginHandler!=null)
                loginHandler.unregister();
        }

        @Override
        public Serializable decodeResponse(JSONObject result) {
            Map<String, Object> response = new HashMap<String, Object>();
            try {
                // A reply without mobilePushNotificationId logs a JSONException and yields an
                // empty map.
                response.put("mobilePushNotificationId", result.getString("mobilePushNotificationId"));
            } catch (JSONException ex) {
                Logger.error("***", ex.getMessage());
            } catch (ClassCastException ex) {
                Logger.error("***", ex.getMessage());
            }
            return (Serializable) response;
        }

        @Override
        public String getBodyParameters() {
            // The body is {"mobilePushNotificationId":pushId,"platform":"ANDROID"}. With a null
            // pushId, JSONObject.put removes that key, so only platform is sent.
            JSONObject json = new JSONObject();
            try {
                json.put("mobilePushNotificationId", this.pushId);
                json.put("platform", "ANDROID");
            } catch (JSONException ex) {
                Logger.error("***", ex.getMessage());
            }
            return json.toString();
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

    public class FetchSettingsTask extends GetRequestTask {

        public FetchSettingsTask(PendingIntent pending, Context context) {
            super(pending, context);
        }

        @Override
        public String getRequestPath() {
            return "users/self/platforms/ANDROID/settings";
        }

        @Override
        public Map<String, String> getRequestParameters() {
            return null;
        }

        @Override
        protected void onCancelled() {
            if(loginHandler!=null)
                loginHandler.unregister();
        }

        @Override
        public Serializable decodeResponse(JSONObject result) {
            Map<String, Object> response = new HashMap<String, Object>();
            // Keys are read in order, and a failure keeps the ones before it. A reply lacking
            // repeatTour still yields passwordModified and mobilePushNotificationId, while one
            // lacking passwordModified yields an empty map.
            try {
                response.put("passwordModified", result.getBoolean("passwordModified"));
                response.put("mobilePushNotificationId", result.getString("mobilePushNotificationId"));
                response.put("repeatTour", result.getBoolean("repeatTour"));
            } catch (JSONException ex) {
                Logger.error("***", ex.getMessage());
            } catch (ClassCastException ex) {
                Logger.error("***", ex.getMessage());
            }
            return (Serializable) response;
        }

    }

}
