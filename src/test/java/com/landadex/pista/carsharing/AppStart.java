package com.landadex.pista.carsharing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;

import com.landadex.pista.carsharing.server.CarSharingServer;

/**
 * The start: runs the app as its host would, with the server stand-in on loopback. Starts the
 * launcher activity, lets the splash delay pass, prints the activity in front with its visible
 * texts and saves a screenshot of it as target/start.png. Run by name:
 * {@code mvn test -Dtest=AppStart}; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		CarSharingServer.start();
		AppDriver.launch();
		AppDriver.idle(3500);
		AppDriver.waitFor(() -> false, 1500);
		Activity front = AppDriver.front();
		System.out.println("In front: " + front.getClass().getName());
		for (String text : AppDriver.visibleTexts(front.getWindow().getDecorView())) {
			System.out.println("  " + text);
		}
		System.out.println("Screenshot: " + AppDriver.screenshot(front, "target/start.png").getAbsolutePath());
	}
}
