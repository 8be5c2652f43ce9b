/*
 * Reads unread billing notifications and marks single notifications as read.
 * fetchBillNotifications picks the past-due or insolvent query and runs the task after login. It
 * turns the reply's data array into NotificationItem objects with Gson. markNotificationRead sends
 * a PUT of {"value":true} to one notification's isRead path, started from the task itself with no
 * LoginRequestHandler.
 */
package com.landadex.pista.carsharing.network;

import android.app.PendingIntent;
import android.content.Context;

import com.google.gson.Gson;
import com.landadex.pista.carsharing.LoginRequestHandler;
import com.landadex.pista.carsharing.http.HttpMethod;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.model.NotificationItem;
import com.landadex.pista.carsharing.task.AuthenticatedRequestTask;
import com.landadex.pista.carsharing.task.GetRequestTask;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends ServiceBase {

    protected static NotificationService instance = null;

    public NotificationService(Context context) {
        super(context);
    }

    public void fetchBillNotifications(PendingIntent pending, boolean past) {
        FetchBillNotificationsTask task = new FetchBillNotificationsTask(pending, context, past);
        Logger.debug("CarSharing", task.toString());
        // Each call stores a fresh handler on the service, replacing the one from any earlier
        // call.
        this.loginHandler = new LoginRequestHandler(this.context);
        this.loginHandler.executeAfterLogin(task);
    }

    public void markNotificationRead(PendingIntent pending, long notificationId) {
        MarkReadTask task = new MarkReadTask(pending, context, notificationId);
        Logger.debug("CarSharing", task.toString());
        // Starts the task at once, with no login step before it.
        task.execute(pending);
    }


    public class FetchBillNotificationsTask extends GetRequestTask {

        private boolean pastDue;

        public FetchBillNotificationsTask(PendingIntent pending, Context context, boolean isPastDue) {
            super(pending, context);
            this.pastDue = isPastDue;
        }

        @Override
        public String getRequestPath() {
            // past chooses the query: true asks for unread PAST_DUE_BILL notifications, false for
            // unread INSOLVENT ones. The filter lives in the path, and getRequestParameters adds
            // nothing.
            String path = "";
            if (pastDue)
                path = "users/self/notifications?query=type==PAST_DUE_BILL&isRead==false";
            else
                path = "users/self/notifications?query=type==INSOLVENT&isRead==false";
            return path;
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
            ArrayList<NotificationItem> notifications = new ArrayList<NotificationItem>();
            try {
                // A missing data key throws JSONException, which is logged, and the empty list is
                // returned. Otherwise each element is turned back into text and parsed by Gson.
                JSONArray notificationArray = (JSONArray)result.get("data");
                for (int i = 0; i < notificationArray.length(); i++)
                    notifications.add(new Gson().fromJson(notificationArray.get(i).toString(), NotificationItem.class));
            } catch (JSONException ex) {
                Logger.error("***", ex.getMessage());
            }
            return notifications;
        }
    }

    public class MarkReadTask extends AuthenticatedRequestTask {

        long notificationId;

        public MarkReadTask(PendingIntent pending, Context context, long notificationId) {
            super(pending, context);
            this.notificationId = notificationId;
        }

        @Override
        public String getRequestPath() {
            // The id is placed in the path; for example, 7 gives
            // users/self/notifications/7/isRead.
            return "users/self/notifications/" + notificationId + "/isRead";
        }

        @Override
        public Map<String, String> getRequestParameters() {
            return null;
        }

        @Override
        public void onCancelled() {
            if(loginHandler!=null)
                loginHandler.unregister();
        }

        @Override
        public Serializable decodeResponse(JSONObject result) {
            return null;
        }

        @Override
        protected boolean hasToManageStato() {
            return false;
        }

        @Override
        protected HttpMethod getHttpMethod() {
            // The read flag is changed with a PUT carrying the body built below.
            return HttpMethod.PUT;
        }

        @Override
        public String getBodyParameters() {
            // Produces the body {"value":true}: the notification is read.
            Map params = new HashMap<String, Boolean>();
            params.put("value", true);
            return new JSONObject(params).toString();
        }
    }
}
