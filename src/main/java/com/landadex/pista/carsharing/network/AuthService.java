/*
 * Handles sign-in and sign-out against the API through one shared AuthService. login wraps the
 * credentials in a LoginTask that sends an OAuth2 password grant through apiClient.login, run by a
 * LoginRequestHandler with executeDirectly. logout first starts a RevokeTokenTask that posts both
 * current tokens to oauth/revoke, and its outcome is routed to LogoutReceiver. It then resets
 * local state right away: the credential flags, the stored rental and booking keys, and the push
 * token.
 */
package com.landadex.pista.carsharing.network;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AppStateManager;
import com.landadex.pista.carsharing.LoginRequestHandler;
import com.landadex.pista.carsharing.gcm.GcmRegistrar;
import com.landadex.pista.carsharing.http.HttpMethod;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.task.PostRequestTask;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AuthService extends ServiceBase {

    /**
     * Created by getInstance on first use; the Context passed then is the one kept, and later
     * arguments are ignored.
     */
    protected static AuthService instance = null;

    public AuthService(Context context) {
        super(context);
    }

    public static AuthService getInstance(Context context) {
        if (instance == null) {
            instance = new AuthService(context);
        }
        return instance;
    }

    public void login(String username, String password, PendingIntent pending) {
        LoginTask task = new LoginTask(username, password, pending, this.context);
        // Runs through executeDirectly, not the executeAfterLogin that the rental, notification,
        // settings and vehicle services use.
        new LoginRequestHandler(this.context).executeDirectly(task);
    }

    public void logout () {
        try {
            // The receiver's PendingIntent is built first because the revoke task needs it both in
            // its constructor and in execute.
            PendingIntent pending = new LogoutReceiver().createPendingIntent(context);
            // Tokens are read here, before the receiver can clear the session, so the revoke
            // carries the current pair.
            new RevokeTokenTask(this.apiClient.getAccessToken(), this.apiClient.getRefreshToken(), pending, this.context).execute(pending);
            AppStateManager appState = AppStateManager.getInstance(context.getApplicationContext());
            // Together with the next line, the next login asks again whether to save credentials,
            // and saving starts turned off.
            appState.setAskSaveCredentials(true);
            appState.setSaveCredentials(false);
            // Removes the stored rental and booking keys from the app-state preferences file, so
            // later reads find none of them.
            SharedPreferences.Editor statoApp = context.getSharedPreferences(context.getString(R.string.stato_applicazione_file_key), Context.MODE_PRIVATE).edit();
            statoApp.remove("idRental");
            statoApp.remove("statoNoleggio");
            statoApp.remove("idBooking");
            statoApp.remove("idNoleggioRecovery");
            // commit writes synchronously; its boolean result is not checked.
            statoApp.commit();
            GcmRegistrar.getInstance(context.getApplicationContext()).deleteToken();
        } catch (Exception ex) {
            Logger.error("***", ex.getMessage());
        }
    }

    /**
     * Password-grant login: the credentials stay in the task until it runs, and makeRequest passes
     * them as a parameter map to apiClient.login.
     */
    public class LoginTask extends PostRequestTask {

        private final String username;
        private final String password;

        public LoginTask(String username, String password, PendingIntent intent, Context context) {
            super(intent, context);
            this.username = username;
            this.password = password;
        }

        @Override
        public String getRequestPath() {
            // Left empty because makeRequest does not use the path; it passes the parameters to
            // apiClient.login.
            return "";
        }

        @Override
        public Map<String, String> getRequestParameters() {
            // Builds the standard OAuth2 password-grant fields: username, password and
            // grant_type=password.
            Map<String, String> requestParameters = new HashMap<String, String>();
            requestParameters.put("username", this.username);
            requestParameters.put("password", this.password);
            requestParameters.put("grant_type", "password");
            return requestParameters;
        }

        @Override
        protected JSONObject makeRequest() throws Exception {
            // Uses the enclosing service's apiClient, the same client that logout later reads
            // tokens from.
            return AuthService.this.apiClient.login(this.getRequestParameters());
        }

        @Override
        protected void onCancelled() {
            // Only a handler that has been set is unregistered; with none, cancelling does nothing
            // here.
            if (loginHandler != null) {
                loginHandler.unregister();
            }
        }

        @Override
        public Serializable decodeResponse(JSONObject result) {
            // No payload is decoded, so the result value is always null.
            return null;
        }

        @Override
        public String getBodyParameters() {
            // Holds the same three fields as getRequestParameters, rendered with Map.toString. The
            // text has the form {key=value, ...} in HashMap order, not JSON.
            Map params = new HashMap<String, String>();
            params.put("username", username);
            params.put("password", password);
            params.put("grant_type", "password");
            return params.toString();
        }
    }

    /**
     * Receives the revoke result. Both outcomes clear the session, so the local session
     * ends whether or not the server revoke succeeds.
     */
    private class LogoutReceiver extends ResponseReceiver {

        @Override
        public void handleResponse(Context context, Intent intent) {
            Logger.debug("***", "LOGOUT DONE");
            AuthService.this.apiClient.clearSession();
        }

        @Override
        public void showError(Context context, Intent intent) {
            Logger.debug("***", "LOGOUT ERROR");
            AuthService.this.apiClient.clearSession();
        }
    }

    /**
     * Posts both tokens as a JSON body to oauth/revoke through sendAuthorizedRequest. The
     * PendingIntent from logout carries the outcome to LogoutReceiver.
     */
    public class RevokeTokenTask extends PostRequestTask {

        private final String accessToken;
        private final String refreshToken;

        public RevokeTokenTask(String accessToken, String refreshToken, PendingIntent intent, Context context) {
            super(intent, context);
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
        }

        @Override
        public String getRequestPath() {
            return "oauth/revoke";
        }

        @Override
        protected JSONObject makeRequest() throws Exception {
            return AuthService.this.apiClient.sendAuthorizedRequest(HttpMethod.POST, this.getRequestPath(), this.getBodyParameters(), null);
        }

        @Override
        public Map<String, String> getRequestParameters() {
            // Null: there are no query parameters, and the tokens travel in the JSON body instead.
            return null;
        }

        @Override
        protected void onCancelled() {
            if (loginHandler != null) {
                loginHandler.unregister();
            }
        }

        @Override
        public Serializable decodeResponse(JSONObject result) {
            return null;
        }

        @Override
        public String getBodyParameters() {
            // Yields a JSON object with refresh_token and access_token keys, unlike LoginTask,
            // whose body uses Map.toString.
            Map params = new HashMap<String, String>();
            params.put("refresh_token", this.refreshToken);
            params.put("access_token", this.accessToken);
            return new JSONObject(params).toString();
        }
    }

}
