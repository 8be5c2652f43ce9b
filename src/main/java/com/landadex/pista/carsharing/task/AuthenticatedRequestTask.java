/*
 * Runs API requests that need a logged-in user: makeRequest sends an authorized request built from
 * the subclass's HTTP method, path, body and query parameters. doExecute first registers a
 * receiver on the application context for the login outcome actions. If the client is not
 * authenticated, it opens LoginActivity and waits for that screen's broadcast; otherwise it
 * executes at once. The receiver executes the task on the login response and restarts from the
 * splash screen on the expired action, and onCancelled unregisters the same receiver.
 */
package com.landadex.pista.carsharing.task;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.landadex.pista.carsharing.activity.LoginActivity;
import com.landadex.pista.carsharing.logging.Logger;

import org.json.JSONObject;

public abstract class AuthenticatedRequestTask extends AbstractRequestTask{

    /**
     * Kept in a field so that onCancelled can unregister the same receiver instance that doExecute
     * registered.
     */
    private BroadcastReceiver loginStatusReceiver;

    public AuthenticatedRequestTask(PendingIntent pendingIntent, Context ctx) {
        super(pendingIntent, ctx);
    }

    @Override
    protected JSONObject makeRequest() throws Exception{
        return apiClient.sendAuthorizedRequest(getHttpMethod(), getRequestPath(), getBodyParameters(), getRequestParameters());
    }
    public void doExecute() {

        // This broadcast pending intent for the expired action is the argument to execute on both
        // paths; FLAG_CANCEL_CURRENT replaces any earlier pending intent for an equal intent.
        final PendingIntent responseIntent = PendingIntent.getBroadcast(context, 0, new Intent("LOGIN_EXPIRED"), PendingIntent.FLAG_CANCEL_CURRENT);
        // Inside the anonymous receiver, `this` and a bare toString() refer to the receiver, so
        // the task is captured here to call execute on it.
        final AuthenticatedRequestTask self = this;
        loginStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver removes itself on the first broadcast of any filtered action, so
                // one doExecute reacts to at most one login outcome.
                context.getApplicationContext().unregisterReceiver(this);

                String action = intent.getAction();
                Logger.debug("CarSharing",toString()+" "+action);
                Logger.debug("CarSharing",self.toString());
                //se success
                if("LOGIN_RESPONSE".equals(action)) {
                    self.execute(responseIntent);
                }
                else if("LOGIN_EXPIRED".equals(action)){
                    restartFromSplashActivity();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("LOGIN_RESPONSE");
        filter.addAction("LOGIN_EXPIRED");
        // Adding the instance's hash code makes this action match only broadcasts aimed at this
        // task; onReceive has no branch for it beyond unregistering.
        filter.addAction("TASK_COMPLETED "+this.hashCode());

        // Registered on the application context rather than the passed context, so the unregister
        // calls must use that context too.
        context.getApplicationContext().registerReceiver(loginStatusReceiver, filter);

        // Without authentication nothing executes yet; the request runs only after the login
        // screen fires the LOGIN_RESPONSE broadcast.
        if (!apiClient.isAuthenticated())
            showLoginActivity();
        else {
            this.execute(responseIntent);
        }
    }

    private void showLoginActivity() {

        // LoginActivity receives this as the "responseIntent" extra, and firing it broadcasts the
        // action that makes the receiver execute the task.
        Intent loginResponse = new Intent("LOGIN_RESPONSE");
        PendingIntent responseIntent = PendingIntent.getBroadcast(context, 0, loginResponse, PendingIntent.FLAG_CANCEL_CURRENT);
        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK is needed because the context may not be an activity, and starting an activity
        // from a non-activity context requires it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("responseIntent", responseIntent);
        context.startActivity(intent);
    }

    @Override
    public void onCancelled() {
        // Unregistering throws if the receiver already removed itself after a broadcast or was
        // never registered; that exception is only logged.
        try {
            // the receiver was registered on the application context
            context.getApplicationContext().unregisterReceiver(loginStatusReceiver);
        }
        catch(Exception e){
            Logger.error("Exception",e.getMessage());
        }
    }

}
