package com.landadex.pista.carsharing;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landadex.pista.carsharing.activity.DrawerActivity;
import com.landadex.pista.carsharing.activity.LoginActivity;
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
			"network.SessionService", "network.SettingsService", "network.VehicleService", "com.google.android.gms.gcm.GoogleCloudMessaging" };

	/**
	 * Drops the app's singletons, as a new process starts without them; the stored preferences
	 * stay. The background tasks still running (of the previous process, or of an earlier test)
	 * end first, as the old process would have ended them, so none of them builds a singleton of
	 * the new process on an old context.
	 */
	public static void newProcess() {
		settle();
		for (String name : SINGLETONS) {
			try {
				Field field = Class.forName(name.startsWith("com.") ? name : "com.landadex.pista.carsharing." + name).getDeclaredField("instance");
				field.setAccessible(true);
				field.set(null, null);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Waits until no AsyncTask runs or waits, handing the results each one posts to the main
	 * looper.
	 */
	private static void settle() {
		do {
			awaitTasks();
			shadowOf(Looper.getMainLooper()).idle();
		} while (tasksRunning());
	}

	private static boolean tasksRunning() {
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		return tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty();
	}

	/** Waits at most 40 s (the longest back-off of a retrying task) until no AsyncTask runs or waits. */
	private static void awaitTasks() {
		long end = System.currentTimeMillis() + 40000;
		while (tasksRunning() && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/**
	 * Before each test, lets the tasks an earlier test left running end: Robolectric then drops the
	 * results they posted when it resets the main looper, as the end of their process would, so
	 * they reach neither the new test's set-up nor its app. (A service named in
	 * META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin.)
	 */
	public static class EarlierTestsEnd implements TestEnvironmentLifecyclePlugin {
		@Override
		public void onSetupApplicationState() {
			awaitTasks();
		}
	}

	/** Starts the MAIN/LAUNCHER activity of the manifest, as a new task of a new process. */
	public static Activity launch() {
		stack.clear();
		newProcess();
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
			forgetEarlierTests();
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

	/** Drops the activities of an earlier test, which belong to its application, not to this test's. */
	private static void forgetEarlierTests() {
		if (!stack.isEmpty() && stack.get(0).controller.get().getApplication() != RuntimeEnvironment.getApplication()) {
			stack.clear();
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
		forgetEarlierTests();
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

	/** Starts the app from its launcher and lets the splash delay pass, up to the login screen. */
	public static LoginActivity startToLogin() {
		launch();
		Activity front = idle(3500);
		if (!(front instanceof LoginActivity)) {
			throw new AssertionError("in front: " + front);
		}
		return (LoginActivity) front;
	}

	/**
	 * Starts the app, logs in through the login screen, answers the "save credentials?" dialog and
	 * waits for the drawer (the user must need neither password change nor tour).
	 */
	public static Activity loginToDrawer(String email, String password, boolean saveCredentials) {
		Activity login = startToLogin();
		((TextView) login.findViewById(R.id.email)).setText(email);
		((TextView) login.findViewById(R.id.password_login_activity)).setText(password);
		login.findViewById(R.id.email_sign_in_button).performClick();
		String question = login.getString(R.string.save_credentials_title);
		if (!waitFor(() -> dialogTexts().contains(question), 30000)) {
			throw new AssertionError("no save-credentials dialog; in front: " + front() + " " + dialogTexts());
		}
		((AlertDialog) ShadowDialog.getLatestDialog())
				.getButton(saveCredentials ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		if (!waitFor(() -> front() instanceof DrawerActivity, 30000)) {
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

	/** The first text view under root that shows the text, or null. */
	public static View withText(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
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
