package com.landadex.pista.carsharing;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.landadex.pista.carsharing.activity.LoginActivity;
import com.landadex.pista.carsharing.activity.SplashActivity;
import com.landadex.pista.carsharing.http.ApiClient;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.task.RequestTask;

/**
 * Starts the services' tasks. executeAfterLogin waits for a login first, the way
 * AuthenticatedRequestTask.doExecute does; executeDirectly runs the task at once.
 */
public class LoginRequestHandler {

	private final Context context;
	private BroadcastReceiver loginStatusReceiver;

	public LoginRequestHandler(Context context) {
		this.context = context;
	}

	/**
	 * No LOGIN_EXPIRED intent is passed: these tasks (login, directions) send no session.
	 */
	public void executeDirectly(RequestTask task) {
		task.execute();
	}

	/**
	 * Without a session, opens LoginActivity and runs the task when LOGIN_RESPONSE arrives. An
	 * expired session (LOGIN_EXPIRED) restarts the app from SplashActivity. The receiver handles
	 * one event, or the task's own TASK_COMPLETED, and then unregisters.
	 */
	public void executeAfterLogin(final RequestTask task) {
		// Request code 0 with FLAG_CANCEL_CURRENT, as in AuthenticatedRequestTask.
		final PendingIntent expiredIntent = PendingIntent.getBroadcast(context, 0, new Intent("LOGIN_EXPIRED"), PendingIntent.FLAG_CANCEL_CURRENT);
		loginStatusReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				unregister();
				String action = intent.getAction();
				Logger.debug("CarSharing", task.toString() + " " + action);
				if ("LOGIN_RESPONSE".equals(action)) {
					task.execute(expiredIntent);
				} else if ("LOGIN_EXPIRED".equals(action)) {
					restartFromSplashActivity();
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("LOGIN_RESPONSE");
		filter.addAction("LOGIN_EXPIRED");
		filter.addAction("TASK_COMPLETED " + task.hashCode());
		context.getApplicationContext().registerReceiver(loginStatusReceiver, filter);

		if (!ApiClient.getInstance(context).isAuthenticated()) {
			PendingIntent responseIntent = PendingIntent.getBroadcast(context, 0, new Intent("LOGIN_RESPONSE"), PendingIntent.FLAG_CANCEL_CURRENT);
			Intent intent = new Intent(context, LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("responseIntent", responseIntent);
			context.startActivity(intent);
		} else {
			task.execute(expiredIntent);
		}
	}

	/**
	 * Safe to call more than once.
	 */
	public void unregister() {
		if (loginStatusReceiver == null) {
			return;
		}
		try {
			context.getApplicationContext().unregisterReceiver(loginStatusReceiver);
		} catch (Exception e) {
			Logger.error("Exception", e.getMessage());
		}
		loginStatusReceiver = null;
	}

	private void restartFromSplashActivity() {
		Intent mainIntent = new Intent(context, SplashActivity.class);
		mainIntent.putExtra("innerReload", true);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(mainIntent);
	}
}
