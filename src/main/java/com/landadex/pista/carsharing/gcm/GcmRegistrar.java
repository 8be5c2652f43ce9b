/*
 * Obtains a GCM registration ID for the device, keeps it across runs tied to the app versionCode,
 * and reports it to the backend. register() reads the stored ID through getRegistrationId, which
 * checks both the ID in preferenceStore and the version in the GCMPreferences SharedPreferences.
 * On a miss it blanks the entry with resetRegistration and starts registerInBackground. The
 * background task retries gcmInstance.register up to five times with doubling sleeps, then sends
 * the ID through SettingsService and saves it with the current version. deleteToken unregisters on
 * a separate thread.
 */
package com.landadex.pista.carsharing.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.logging.PreferenceStore;
import com.landadex.pista.carsharing.network.ResponseReceiver;
import com.landadex.pista.carsharing.network.SettingsService;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide singleton. preferenceStore is created with it, so resetRegistration and
 * getRegistrationId also work before register() (BootReceiver calls resetRegistration alone).
 */
public class GcmRegistrar {
	final String tag = "CarSharing";

	/**
	 * Supplies the random part of the first retry delay in registerInBackground.
	 */
	private static final Random random = new Random();

	private com.google.android.gms.gcm.GoogleCloudMessaging gcmInstance;
	private SettingsService registrationServer;
	private static GcmRegistrar instance = null;
	
	Context context;
	PreferenceStore preferenceStore;
	
	AtomicInteger attemptCounter = new AtomicInteger();
	
	/**
	 * Sender passed to gcmInstance.register when requesting an ID.
	 */
	private String senderId = "YOUR_GCM_SENDER_ID";
	/**
	 * Set in register() from storage, and overwritten by the background task once
	 * gcmInstance.register succeeds.
	 */
	String registrationId;

	private AsyncTask<Void, Void, String> registerTask;
	
	private GcmRegistrar(Context ctx) {
		context = ctx;
		registrationServer = SettingsService.getInstance(ctx);	
		preferenceStore = new PreferenceStore(ctx, true);
	}
	
	/**
	 * Creates the instance on the first call only; later calls ignore their ctx, so the first
	 * caller's context is kept for as long as the static field holds the instance.
	 */
	public static GcmRegistrar getInstance(Context ctx) {
		if (instance == null) {
			instance = new GcmRegistrar(ctx);		
		}
		
		return instance;
	}
	
	public void register() {
		Logger.debug(tag, "Init del push notification util");
		
		// Order matters here: preferenceStore and gcmInstance are created first, and the stored ID
		// is read before resetRegistration blanks it. Only a missing or outdated ID is blanked and
		// registered again; a valid one is kept.
		preferenceStore = new PreferenceStore(context, true);
		gcmInstance = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(context);
		registrationId = getRegistrationId();
                
        if (registrationId.isEmpty()) {
			Logger.debug(tag, "Devo registrarmi!");
			resetRegistration();
			registerInBackground();
		} else {
			Logger.debug(tag, "Sono già registrato: " + getRegistrationId());	
		}
	}

	/**
	 * Runs on its own thread. gcmInstance is fetched here when register() has not run in this
	 * process (a session restored from saved credentials), and any failure is only logged.
	 */
	public void deleteToken() {
		// Only a failure to create or start the thread is caught here; errors from unregister are
		// caught inside run.
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if (gcmInstance == null) {
							gcmInstance = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(context);
						}
						gcmInstance.unregister();
					} catch (Exception ie) {
						Logger.error("***", ie.getMessage());
					}
				}
			}).start();
		} catch (Exception ex) {
			Logger.error("***", ex.getMessage());
		}
	}

	/**
	 * Stores the current versionCode and blanks the ID, so getRegistrationId returns an empty
	 * string until a new registration is saved.
	 */
	public void resetRegistration() {
		final SharedPreferences prefs = getPreferences(context);
		int currentVersion = getAppVersion(context);
        
        Logger.debug(tag, "Reset registratonId on app version " + currentVersion);
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(PROPERTY_APP_VERSION, currentVersion);
		// commit() writes synchronously, so the version is stored before the ID is blanked.
		editor.commit();
		
		preferenceStore.putString(PROPERTY_REGISTRATION_ID, "");
	}
	
	public String getRegistrationId() {
	    final SharedPreferences prefs = getPreferences(context);
	    
	    String registrationId = preferenceStore.getString(PROPERTY_REGISTRATION_ID);

	    if (registrationId.isEmpty()) {
	        Logger.debug("CarSharing", "Registration not found.");
	        return "";
	    }

	    // An ID saved under another app version counts as missing.
	    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	    int currentVersion = getAppVersion(context);
	    if (registeredVersion != currentVersion) {
	        Logger.debug("CarSharing", "App version changed.");
	        return "";
	    }
	    return registrationId;
	}

	private static final String PROPERTY_REGISTRATION_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";

	private SharedPreferences getPreferences(Context context) {
		// Holds only the app version; the ID itself lives in preferenceStore, so the two are
		// written separately.
		return context.getSharedPreferences("GCMPreferences", Context.MODE_PRIVATE);
	}
	
	/**
	 * Returns the installed versionCode; failing to find this app's own package is rethrown as an
	 * unchecked RuntimeException.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	
	public void registerInBackground() {
		// doInBackground runs on a worker thread, while onPostExecute and onCancelled run on the
		// main thread.
		registerTask = new AsyncTask<Void, Void, String>() {
			String status = "";

			@Override
			protected String doInBackground(Void... params) {
				int attempt = 1;
				// The first delay is 2000 to 2999 ms and doubles after each failure: starting at
				// 2500, the four possible sleeps are 2500, 5000, 10000 and 20000 ms, about 37.5 s
				// before the fifth attempt.
				long backoff = GcmRegistrar.random.nextInt(1000) + 2000;
				
				// Ends after five attempts or once the task is cancelled; cancellation is checked
				// only between attempts.
				while (attempt <= 5 && !isCancelled()) {
					Logger.debug("CarSharing", "Attempt #" + attempt + " to register");
						
					try {
						if (gcmInstance == null) {
						    gcmInstance = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(context);
						}
						
						Logger.debug("CarSharing", "provo a registrarmi " + senderId);
						registrationId = gcmInstance.register(senderId);
						
						status = "Device registered, registration ID="
								+ registrationId;

						// Only an IOException from register is retried; on success the ID is sent
						// to the server, saved with the current version, and the loop ends.
						sendRegistrationToServer(registrationId);
						saveRegistrationId(context, registrationId);
						
						break;
					} catch (IOException ex) {
						Logger.error("IOException", ex.getMessage());
						status = "Error :" + ex.getMessage();

						// The fifth failure ends the loop without a further sleep.
						if (attempt == 5)
						{
							break;
						}
						
						try {
                            Logger.debug("CarSharing", "Sleeping for " + backoff + " ms before retry");
                            Thread.sleep(backoff);
                        } catch (InterruptedException e1) {
                            Logger.debug("CarSharing", "Thread interrupted: abort remaining retries!");
                            // Restores the interrupt flag that catching InterruptedException
                            // cleared.
                            Thread.currentThread().interrupt();
                        }
						
                        // increase backoff exponentially
                        backoff *= 2;
                        attempt++;
					}
				}	
				
				// The last success or error message, or an empty string if the task was cancelled
				// before any attempt.
				return status;
			}
			
			@Override
			protected void onCancelled() {
				super.onCancelled();
				Logger.debug(tag, "Cancelled");
				// Drops the registrar's reference to this task, as onRegistered does after normal
				// completion.
				registerTask = null;
			}
			
			protected void onRegistered(String status) {
				Logger.debug(tag, "PostExecute " + status + "\n");
				registerTask = null;
			}
			
			@Override
			protected void onPostExecute(String status) {
				onRegistered(status);
			}
			
			private void sendRegistrationToServer(String id) {
				// The PendingIntent from SaveResultHandler goes to updatePushId, whose outcome the
				// handler only logs.
				PendingIntent pi = new SaveResultHandler().createPendingIntent(context);
				
				Logger.debug("CarSharing", "Spedisco il registration id al server: " + id);
				registrationServer.updatePushId(id, pi);
			}
			
			// Mirrors resetRegistration but stores the new ID instead of blanking it, so
			// getRegistrationId returns it until the versionCode changes.
			private void saveRegistrationId(Context context, String id) {
			    final SharedPreferences prefs = getPreferences(context);
			    int appVersion = getAppVersion(context);
			    
			    Logger.debug("CarSharing", "Saving regId " + id + " on app version " + appVersion);
			    SharedPreferences.Editor editor = prefs.edit();
			    editor.putInt(PROPERTY_APP_VERSION, appVersion);
			    editor.commit();
                
				preferenceStore.putString(PROPERTY_REGISTRATION_ID, id);
			}
			
		}.execute(null, null, null);	
	}
		
	/**
	 * Result receiver handed to updatePushId; success and failure are both only logged, and
	 * notifyListener does nothing.
	 */
	private class SaveResultHandler extends ResponseReceiver {

		@Override
		public void handleResponse(Context context, Intent intent) {
			Logger.debug("CarSharing", "Salvataggio del registrationId avvenuto con successo");
		}

		@Override
		public void showError(Context context, Intent intent) {
			Logger.debug("CarSharing", "Salvataggio del registrationId fallito");
		}
		
		@Override
		public void notifyListener() {
			
		}
	}
}
