package com.landadex.pista.carsharing;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landadex.pista.carsharing.activity.DrawerActivity;
import com.targatelematics.whitelabel.carsharing.R;

/**
 * Drives the app as its host would under Robolectric: starts the launcher activity the manifest
 * names, lets time pass on the main looper while background tasks run, and brings to the front
 * every activity the app starts.
 */
public final class AppDriver {

	/** The activities alive, the one in front last. */
	private static final List<Entry> stack = new ArrayList<Entry>();

	private static class Entry {
		ActivityController<? extends Activity> controller;
		Intent intent;
		Activity caller;
	}

	private AppDriver() {
	}

	/** The app's singletons, which a new process starts without (the application object sets up the rest). */
	private static final String[] SINGLETONS = { "AppStateManager", "http.ApiClient", "core.SessionManager",
			"gcm.GcmRegistrar", "network.AuthService", "network.ChargingStationsService", "network.DirectionsService",
			"network.FeedbackService", "network.MinorIssueService", "network.NotificationService",
			"network.SessionService", "network.SettingsService", "network.VehicleService" };

	/**
	 * Starts the MAIN/LAUNCHER activity of the manifest, as a new task of a new process: the
	 * singletons are dropped, the stored preferences stay.
	 */
	public static Activity launch() {
		stack.clear();
		for (String name : SINGLETONS) {
			try {
				Field field = Class.forName("com.landadex.pista.carsharing." + name).getDeclaredField("instance");
				field.setAccessible(true);
				field.set(null, null);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		Application app = RuntimeEnvironment.getApplication();
		return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/**
	 * Creates, starts and resumes the activity the intent names on top of the one in front, which
	 * is paused and stopped.
	 */
	@SuppressWarnings("unchecked")
	public static Activity open(Intent intent) {
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			Entry entry = new Entry();
			entry.intent = intent;
			if (!stack.isEmpty()) {
				Entry top = stack.get(stack.size() - 1);
				entry.caller = top.controller.get();
				if (!entry.caller.isFinishing()) {
					top.controller.pause().stop();
				}
			}
			entry.controller = Robolectric.buildActivity(type, intent).setup();
			stack.add(entry);
			return entry.controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lets the given time pass on the main looper, then brings up the activities started meanwhile. */
	public static Activity idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		return front();
	}

	/**
	 * Opens each activity started since the last call, closes the finished ones, handing their
	 * result back to the activity that asked for it, and returns the one in front (null once the
	 * app has closed).
	 */
	public static Activity front() {
		boolean changed = true;
		while (changed) {
			changed = false;
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				open(next);
				changed = true;
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				Entry entry = stack.get(i);
				if (!entry.controller.get().isFinishing()) {
					continue;
				}
				stack.remove(i);
				changed = true;
				boolean wasTop = i == stack.size();
				Activity caller = entry.caller;
				if (caller != null && !caller.isFinishing()) {
					try {
						shadowOf(caller).receiveResult(entry.intent, shadowOf(entry.controller.get()).getResultCode(),
								shadowOf(entry.controller.get()).getResultIntent());
					} catch (RuntimeException notForResult) {
						// it was started without asking for a result
					}
				}
				if (wasTop && !stack.isEmpty()) {
					Entry top = stack.get(stack.size() - 1);
					if (!top.controller.get().isFinishing()) {
						top.controller.restart().resume();
					}
				}
			}
		}
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	/**
	 * Runs the main looper, letting real time pass for background tasks and the server, until the
	 * condition holds or the timeout ends; returns whether it held.
	 */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			front();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return condition.getAsBoolean();
	}

	/**
	 * Starts the app, logs in through the login screen, answers the "save credentials?" dialog and
	 * waits for the drawer (the user must need neither password change nor tour).
	 */
	public static Activity loginToDrawer(String email, String password, boolean saveCredentials) {
		launch();
		Activity login = idle(3500);
		((TextView) login.findViewById(R.id.email)).setText(email);
		((TextView) login.findViewById(R.id.password_login_activity)).setText(password);
		login.findViewById(R.id.email_sign_in_button).performClick();
		String question = login.getString(R.string.save_credentials_title);
		if (!waitFor(() -> dialogTexts().contains(question), 10000)) {
			throw new AssertionError("no save-credentials dialog; in front: " + front() + " " + dialogTexts());
		}
		((AlertDialog) ShadowDialog.getLatestDialog())
				.getButton(saveCredentials ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		if (!waitFor(() -> front() instanceof DrawerActivity, 10000)) {
			throw new AssertionError("no drawer; in front: " + front() + " " + dialogTexts());
		}
		return front();
	}

	/** The texts of the visible text views under the given view, in layout order. */
	public static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			CharSequence hint = ((TextView) view).getHint();
			if (text != null && text.length() > 0) {
				texts.add(text.toString());
			} else if (hint != null && hint.length() > 0) {
				texts.add("[" + hint + "]");
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/** The visible texts of the latest dialog while it shows, else none. */
	public static List<String> dialogTexts() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? visibleTexts(dialog.getWindow().getDecorView()) : new ArrayList<String>();
	}

	/** Draws the activity's window into a PNG file. */
	public static File screenshot(Activity activity, String path) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File(path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
