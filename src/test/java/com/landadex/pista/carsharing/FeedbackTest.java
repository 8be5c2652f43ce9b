/*
 * Tests the rating screen, opened for a rental id through the idNoleggioRec extra, against
 * CarSharingServer reset before each test. A rating is either one total star or five bars set by
 * synthetic touches. The continue button sends it, and the server keeps what arrived in the
 * rental's feedback, whose text form the tests compare. A successful send opens a new
 * DrawerActivity with START_VIEW 9; a refused send shows an error dialog whose retry sends the
 * same rating again.
 */
package com.landadex.pista.carsharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.RatingBar;

import com.landadex.pista.carsharing.activity.DrawerActivity;
import com.landadex.pista.carsharing.activity.FeedbackNoleggioActivity;
import com.landadex.pista.carsharing.server.CarSharingServer;
import com.landadex.pista.carsharing.server.ServerState;
import com.targatelematics.whitelabel.carsharing.R;

/**
 * Rating a closed rental, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

	/**
	 * Rental 1001, taken from the fresh state in set-up; its feedback shows what the server
	 * received.
	 */
	private ServerState.Rental closed;

	@Before
	public void startServer() {
		CarSharingServer.start();
		CarSharingServer.reset();
		// Read after reset, so it is the instance the server writes feedback into during this
		// test.
		closed = CarSharingServer.state().rental(1001);
	}

	/** The rating screen as the drop-off screens open it, for this rental. */
	static FeedbackNoleggioActivity openRating(Activity from, long rentalId) {
		Intent intent = new Intent(from, FeedbackNoleggioActivity.class);
		intent.putExtra("idNoleggioRec", rentalId);
		return (FeedbackNoleggioActivity) AppDriver.open(intent);
	}

	/** A finger on the bar: down, then up at the given number of stars. */
	static void rate(Activity screen, int barId, int stars) {
		RatingBar bar = (RatingBar) screen.findViewById(barId);
		long now = SystemClock.uptimeMillis();
		// x falls in the middle of the chosen star: the inner width is split into five, so 3 stars
		// gives padding + width * 2.5 / 5, halfway across.
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * (stars - 0.5f) / 5;
		// Down, then up 50 ms later at the same point, which sets the bar's rating from the touch
		// position.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
	}

	static void send(Activity rating) {
		rating.findViewById(R.id.feedback_continue_button).performClick();
	}

	static boolean drawerOpened(Activity before) {
		// The drawer must be a new instance, so the drawer that was already open coming back does
		// not count.
		return AppDriver.waitFor(() -> AppDriver.front() instanceof DrawerActivity && AppDriver.front() != before, 10000);
	}

	@Test
	public void totalRatingIsKeptByServerThenDrawer() {
		Activity drawer = AppDriver.loginToDrawer("mario.rossi@example.com", "Password1", false);
		FeedbackNoleggioActivity rating = openRating(drawer, 1001);
		rating.findViewById(R.id.total_star_4).performClick();
		send(rating);
		assertTrue(drawerOpened(drawer));
		// START_VIEW 9 makes the new drawer show the map after a finished rental.
		assertEquals(9, AppDriver.front().getIntent().getIntExtra("START_VIEW", 0));
		// A star alone sends only the total, as a text value.
		assertEquals("[{\"total\":\"4\"}]", closed.feedback.toString());
	}

	@Test
	public void starsAndBarsExcludeEachOther() {
		Activity drawer = AppDriver.loginToDrawer("mario.rossi@example.com", "Password1", false);
		FeedbackNoleggioActivity rating = openRating(drawer, 1001);
		// Lets the screen lay out, since rate needs the bar's width and height.
		AppDriver.idle(100);
		// Bars first, then a star: the star clears the bars.
		rate(rating, R.id.rating_bar_easy_of_use, 2);
		rating.findViewById(R.id.total_star_5).performClick();
		// A cleared bar reads progress 0.
		assertEquals(0, ((RatingBar) rating.findViewById(R.id.rating_bar_easy_of_use)).getProgress());
		// Then the bars again: the star choice is dropped, the five bars are sent.
		rate(rating, R.id.rating_bar_easy_of_use, 4);
		rate(rating, R.id.rating_bar_car_cleanliness, 3);
		rate(rating, R.id.rating_bar_car_availability, 5);
		rate(rating, R.id.rating_bar_car_findability, 2);
		rate(rating, R.id.rating_bar_overall_satisfaction, 1);
		send(rating);
		assertTrue(drawerOpened(drawer));
		// The bars send the rental id and five values and no total.
		assertEquals("[{\"rentalId\":1001,\"easeOfUse\":\"4\",\"vehicleCleanliness\":\"3\",\"vehicleAvailability\":\"5\","
				+ "\"searchability\":\"2\",\"serviceEvaluation\":\"1\"}]", closed.feedback.toString());
	}

	@Test
	public void sendFailureOffersRetry() {
		Activity drawer = RentalTest.startRental("AB123CD");
		ServerState.Rental running = CarSharingServer.state().activeRental(1);
		// A running rental, which the server refuses to rate.
		FeedbackNoleggioActivity rating = openRating(drawer, running.rentalId);
		rating.findViewById(R.id.total_star_2).performClick();
		send(rating);
		// The stand-in takes ratings of closed rentals only.
		String retry = rating.getString(R.string.button_retry);
		assertTrue(AppDriver.waitFor(() -> AppDriver.dialogTexts().contains(retry), 10000));
		assertTrue(AppDriver.dialogTexts().contains(rating.getString(R.string.alert_error_text)));
		// The rental is closed meanwhile; retry sends the same rating again.
		running.state = "DROPOFF";
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(drawerOpened(drawer));
		// After the retry the stored feedback holds one total of 2.
		assertEquals("[{\"total\":\"2\"}]", running.feedback.toString());
	}
}
