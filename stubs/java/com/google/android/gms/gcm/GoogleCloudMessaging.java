/*
 * Stand-in for Play services' GoogleCloudMessaging: getInstance(Context), register(String...),
 * unregister() and getMessageType(Intent). Registering needs a network connection and gives an id
 * made of the package, the sender ids and a random id that is kept in SharedPreferences until
 * unregister. Messages arrive as the platform delivers them: a broadcast to the app's receiver.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	/** The action of the broadcasts that carry messages. */
	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String PREFERENCES = "com.google.android.gms.gcm";
	private static final String KEY_INSTANCE = "instance_id";

	private static GoogleCloudMessaging instance;

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	/** getInstance */
	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * register: the registration id for these senders.
	 *
	 * @throws IOException SERVICE_NOT_AVAILABLE when there is no network connection
	 */
	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		checkConnection();
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String instanceId = preferences.getString(KEY_INSTANCE, null);
		if (instanceId == null) {
			instanceId = UUID.randomUUID().toString();
			preferences.edit().putString(KEY_INSTANCE, instanceId).commit();
		}
		return context.getPackageName() + ":" + TextUtils.join(",", senderIds) + ":" + instanceId;
	}

	/**
	 * unregister: forgets the random id, so the next registration gets a new one.
	 *
	 * @throws IOException SERVICE_NOT_AVAILABLE when there is no network connection
	 */
	public void unregister() throws IOException {
		checkConnection();
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().remove(KEY_INSTANCE).commit();
	}

	/**
	 * getMessageType: the broadcast's "message_type" extra, "gcm" for an ordinary message, or null
	 * when the intent carries no message.
	 */
	public String getMessageType(Intent intent) {
		if (!ACTION_RECEIVE.equals(intent.getAction())) {
			return null;
		}
		String type = intent.getStringExtra("message_type");
		return type != null ? type : "gcm";
	}

	private void checkConnection() throws IOException {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
		if (network == null || !network.isConnected()) {
			throw new IOException("SERVICE_NOT_AVAILABLE");
		}
	}
}
