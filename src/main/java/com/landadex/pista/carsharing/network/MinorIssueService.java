/*
 * Reports a minor issue on a rental. reportIssue wraps the MinorIssue in a ReportMinorIssueTask
 * and runs it through LoginRequestHandler.executeAfterLogin. The task posts the issue's JSON form
 * to the rental's minor_issues path, and no reply payload is decoded.
 */
package com.landadex.pista.carsharing.network;

import android.app.PendingIntent;
import android.content.Context;

import com.landadex.pista.carsharing.LoginRequestHandler;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.model.MinorIssue;
import com.landadex.pista.carsharing.task.PostRequestTask;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MinorIssueService extends ServiceBase {

    protected static MinorIssueService instance = null;

    public MinorIssueService(Context context) {
        super(context);
    }

    public static MinorIssueService getInstance(Context context) {
        if(instance == null){
            instance = new MinorIssueService(context);
        }
        return instance;
    }


    public void reportIssue(MinorIssue issue, PendingIntent pending) {
        ReportMinorIssueTask task = new ReportMinorIssueTask(issue, pending, this.context);
        // Waits on executeAfterLogin, unlike login and directions, which run directly.
        new LoginRequestHandler(this.context).executeAfterLogin(task);
    }

    public class ReportMinorIssueTask extends PostRequestTask{

        private MinorIssue issue;

        public ReportMinorIssueTask(MinorIssue issue, PendingIntent pending, Context context) {
            super(pending, context);
            this.issue = issue;
        }

        @Override
        public String getRequestPath() {
            // The path comes from the issue's rental id; for example, rental 42 gives
            // users/self/rentals/42/minor_issues.
            return "users/self/rentals/" + this.issue.getRentalId() + "/minor_issues";
        }

        @Override
        public Map<String, String> getRequestParameters() {
            // An empty map rather than null: this request has no query parameters.
            return new HashMap<String, String>();
        }

        @Override
        public String getBodyParameters() {
            String params = null;
            // With a null issue, the body returned is null.
            if (issue != null) {
                Logger.debug("CarSharing", issue.toJSONString());
                params =  issue.toJSONString();
            }
            return params;
        }

        @Override
        protected void onCancelled() {
            if(loginHandler!=null)
                loginHandler.unregister();
        }

        @Override
        public Serializable decodeResponse(JSONObject result) {
            return null;
        }
    }
}
