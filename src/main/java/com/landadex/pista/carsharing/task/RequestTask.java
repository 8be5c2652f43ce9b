/*
 * Runs one HTTP request off the main thread and reports the outcome to the caller through a
 * PendingIntent. A subclass performs the request in makeRequest, supplies its path and turns a
 * successful response into a Serializable in decodeResponse. doInBackground turns each kind of
 * exception into a JSON object with success false and a message code. onPostExecute then sends
 * either a success or a failure intent through pIntent, and afterwards broadcasts a completion
 * action tagged with this task's hash code.
 */
package com.landadex.pista.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.landadex.pista.carsharing.AppStateManager;
import com.landadex.pista.carsharing.activity.SplashActivity;
import com.landadex.pista.carsharing.logging.Logger;

import java.io.Serializable;
import java.net.UnknownHostException;

import org.apache.http.auth.AuthenticationException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONObject;

public abstract class RequestTask extends AsyncTask<PendingIntent, Void, JSONObject> {

	/**
	 * Caller's PendingIntent: onDone and onFail fill its intent with extras and send it, so every
	 * outcome reaches the caller through it.
	 */
	protected PendingIntent pIntent;
	protected Context context;
	private AppStateManager statoApplicazione;

	public abstract String getRequestPath();
	/**
	 * Runs on the background thread; its exceptions become failure objects in doInBackground, and
	 * a null return reaches onFail as 'Response null'.
	 */
	protected abstract JSONObject makeRequest() throws Exception;
	

	public RequestTask(PendingIntent pIntent, Context context) {
		this.pIntent = pIntent;
		this.context = context;

		//Get application state
		statoApplicazione = AppStateManager.getInstance(context);
	}

	/**
	 * args[0] is a PendingIntent separate from pIntent. It is sent with no extras only when the
	 * request fails authentication, and the task then reports LOGIN_EXPIRED.
	 */
	@Override
	protected JSONObject doInBackground(PendingIntent... args) {
		JSONObject responseJSON = null;
		try {
			responseJSON = makeRequest();
		} catch(AuthenticationException e){
			// execute may be called with no arguments, so the length is checked before reading
			// args[0].
			if (args.length > 0) {
				PendingIntent pendingIntent = args[0];

				try {
					pendingIntent.send();
				} catch (PendingIntent.CanceledException e1) {
					Logger.error("Exception", e1.getMessage()); 
				}
			}

			responseJSON = new JSONObject();
			addFailureMessageToJsonObject(responseJSON, "LOGIN_EXPIRED");

		} catch(HttpHostConnectException e){
			Logger.error("CarSharing", e.toString());
			Logger.error("***", e.getMessage());

			responseJSON = new JSONObject();
			addFailureMessageToJsonObject(responseJSON, "CONNECTION_ERROR");
		} catch(UnknownHostException e){
			Logger.error("CarSharing", e.toString());
			Logger.error("***", e.getMessage());

			responseJSON = new JSONObject();
			addFailureMessageToJsonObject(responseJSON, "CONNECTION_ERROR");
		} catch(ConnectTimeoutException e){
			Logger.error("CarSharing", e.toString());
			Logger.error("***", e.getMessage());

			responseJSON = new JSONObject();
			addFailureMessageToJsonObject(responseJSON, "CONNECTION_ERROR");
		} catch(Exception e){
			Logger.error("CarSharing", e.toString());
			Logger.error("***", e.getMessage());

			responseJSON = new JSONObject();
			addFailureMessageToJsonObject(responseJSON, "ERROR");
		}

		return responseJSON;
	}

	/**
	 * Writes success false and the given code. A JSONException from put is logged and swallowed,
	 * so the object may then lack these fields.
	 */
	private void addFailureMessageToJsonObject(
			JSONObject responseJSON, String errorMessage) {
		try {
			responseJSON.put("success", false);
			responseJSON.put("message", errorMessage);
		} catch (Exception e) {
			Logger.error("Exception", e.getMessage()); 
		} 
	}

	@Override
	protected void onPostExecute(JSONObject responseJSON) {
		// Success means success is true, or access_token is non-empty. optString yields an empty
		// string for a missing key, so the length test is what decides. Example:
		// {"access_token":"abc"} goes to onDone, while {"success":false,"message":"ERROR"} goes to
		// onFail.
		if (responseJSON != null && (responseJSON.optBoolean("success") || (responseJSON.optString("access_token") != null && responseJSON.optString("access_token").length() > 0))){
			onDone(responseJSON);
		} else {
			onFail(responseJSON);
		}

		// Sent after the result intent on both paths. The action carries this task's hash code so
		// a receiver can pick out this one task's completion.
		context.sendBroadcast(new Intent("TASK_COMPLETED " + this.hashCode() ));
	}

	private void onResynch(){
		this.restartFromSplashActivity();
		this.sendIntentToUnregisterReceiver();
	}

	/**
	 * Sends the UNREGISTER extra through pIntent, so the caller learns that it should unregister
	 * its receiver.
	 */
	private void sendIntentToUnregisterReceiver(){
		Intent intent = new Intent();
		intent.putExtra("UNREGISTER", true);

		try {
			pIntent.send(context.getApplicationContext(), 0, intent);
		} catch (PendingIntent.CanceledException e) {
			Logger.error("***", e.getMessage()); 
		}
	}

	protected void restartFromSplashActivity(){
		Intent mainIntent = new Intent(context, SplashActivity.class);
		mainIntent.putExtra("innerReload", true);
		// NEW_TASK lets a non-Activity context start the activity, and CLEAR_TASK empties the
		// current task so the splash screen becomes its root.
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(mainIntent);
	}

	protected void onDone(JSONObject responseJSON) {
		Intent intent = new Intent();
		intent.putExtra("success", true);
		// decodeResponse runs here on the main thread. Its result, which may be null when decoding
		// fails, travels as the data extra.
		intent.putExtra("data", decodeResponse(responseJSON));
		
		try {
			pIntent.send(context.getApplicationContext(), 0, intent);
		} catch (PendingIntent.CanceledException e) {
			Logger.error("***", e.getMessage());
		}
	}

	protected void onFail(JSONObject responseJSON) {
		Intent intent = new Intent();
		intent.putExtra("success", false);
		// The message comes from the server's error_description, or is 'Response null' when there
		// was no object at all.
		intent.putExtra("message", responseJSON != null ? responseJSON.optString("error_description") : "Response null");

		try {
			pIntent.send(context.getApplicationContext(), 0, intent);
		} catch (PendingIntent.CanceledException e) {
			Logger.error("***", e.getMessage()); 
		}
	}

	/**
	 * Turns a successful response into the payload for the data extra; it is called only from
	 * onDone.
	 */
	public abstract Serializable decodeResponse(JSONObject responseJSON);
}
