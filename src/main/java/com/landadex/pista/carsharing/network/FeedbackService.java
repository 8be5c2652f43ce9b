/*
 * Sends a rental's rating to the server. sendFeedback wraps the Feedback in a SendFeedbackTask and
 * hands it to a fresh LoginRequestHandler through executeAfterLogin. The task posts the rating's
 * JSON to a path built from the rental id and reads nothing back. The service and its inner task
 * share the outer loginHandler field, which cancelling the task unregisters.
 */
package com.landadex.pista.carsharing.network;

import android.app.PendingIntent;
import android.content.Context;

import com.landadex.pista.carsharing.Feedback;
import com.landadex.pista.carsharing.LoginRequestHandler;
import com.landadex.pista.carsharing.task.PostRequestTask;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends the rating of a closed rental.
 */
public class FeedbackService extends ServiceBase {

    protected static FeedbackService instance = null;

    public FeedbackService(Context context) {
        super(context);
    }

    /**
     * Lazy singleton: the first caller's context is kept, and the contexts of later calls are
     * ignored.
     */
    public static FeedbackService getInstance(Context context) {
        if (instance == null) {
            instance = new FeedbackService(context);
        }
        return instance;
    }

    /**
     * POSTs the feedback JSON to users/self/rentals/{rentalId}/feedback once logged in. The
     * response carries no data.
     */
    public void sendFeedback(Feedback feedback, PendingIntent pending) {
        SendFeedbackTask task = new SendFeedbackTask(feedback, pending, this.context);
        // Each call replaces the shared handler, so cancelling any task unregisters the handler
        // that the latest call created.
        this.loginHandler = new LoginRequestHandler(this.context);
        this.loginHandler.executeAfterLogin(task);
    }

    public class SendFeedbackTask extends PostRequestTask {

        private Feedback feedback;

        public SendFeedbackTask(Feedback feedback, PendingIntent pending, Context context) {
            super(pending, context);
            this.feedback = feedback;
        }

        @Override
        public String getRequestPath() {
            // The total-only body has no rentalId, so the rental travels in the path.
            return "users/self/rentals/" + feedback.getRentalId() + "/feedback";
        }

        @Override
        public Map<String, String> getRequestParameters() {
            return null;
        }

        @Override
        public String getBodyParameters() {
            return feedback.toJsonString();
        }

        @Override
        protected void onCancelled() {
            if (loginHandler != null)
                loginHandler.unregister();
        }

        /**
         * The reply body is never read, so no decoded value is returned with the result.
         */
        @Override
        public Serializable decodeResponse(JSONObject result) {
            return null;
        }
    }
}
