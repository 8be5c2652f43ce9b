/*
 * Robolectric tests drive the road-assistance screen reached from the SOS menu item. Each test
 * logs in or starts a rental through AppDriver, opens the screen with openRoadAssistance, and
 * checks either the phone call to the call centre or the minor-issue report. The sent report is
 * read back from CarSharingServer's state. startServer runs before every test, so each one gets a
 * started and reset server.
 */
package com.landadex.pista.carsharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.landadex.pista.carsharing.activity.MinorIssueActivity;
import com.landadex.pista.carsharing.activity.RoadAssistanceActivity;
import com.landadex.pista.carsharing.server.CarSharingServer;
import com.targatelematics.whitelabel.carsharing.R;

/**
 * Help on the road: the call centre and the minor-issue report, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RoadAssistanceTest {

	@Before
	public void startServer() {
		CarSharingServer.start();
		CarSharingServer.reset();
	}

	/** The map's SOS menu item. */
	static RoadAssistanceActivity openRoadAssistance(Activity drawer) {
		// Opens the SOS item on the given activity, then fails the test unless a
		// RoadAssistanceActivity is in front.
		shadowOf(drawer).clickMenuItem(R.id.action_sos);
		Activity front = AppDriver.front();
		assertTrue("in front: " + front, front instanceof RoadAssistanceActivity);
		return (RoadAssistanceActivity) front;
	}

	@Test
	public void callCentreIsCalledAfterPermissionAndConfirm() {
		Activity drawer = AppDriver.loginToDrawer("mario.rossi@example.com", "Password1", false);
		RoadAssistanceActivity help = openRoadAssistance(drawer);
		help.findViewById(R.id.button_call).performClick();
		// Without the permission, the first click only asks for CALL_PHONE.
		assertEquals(Manifest.permission.CALL_PHONE, shadowOf(help).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		// Robolectric does not deliver permission results by itself, so the granted result is
		// passed to the activity by hand.
		help.onRequestPermissionsResult(shadowOf(help).getLastRequestedPermission().requestCode,
				new String[] {Manifest.permission.CALL_PHONE}, new int[] {PackageManager.PERMISSION_GRANTED});

		// With the permission granted, a second click shows the confirmation dialog instead.
		help.findViewById(R.id.button_call).performClick();
		assertEquals(help.getString(R.string.confirm_call_assistance_alert_message), AppDriver.dialogTexts().get(0));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the positive button's work run on the main looper so the call intent gets started.
		shadowOf(Looper.getMainLooper()).idle();
		Intent call = null;
		// Drains every started intent and keeps the last ACTION_CALL one, since the login flow has
		// started other activities before it.
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			call = Intent.ACTION_CALL.equals(next.getAction()) ? next : call;
		}
		assertEquals("tel:+390110000000", call.getDataString());
	}

	@Test
	public void minorIssueDuringRentalIsSent() {
		// the rental's "See on map" shows Road assistance in its menu, as the action bar builds it
		Activity drawer = RentalTest.startRental("AB123CD");
		drawer.findViewById(R.id.btn_vedi_mappa).performClick();
		Activity map = AppDriver.idle(100);
		// A PopupMenu supplies a real Menu, and the two panel calls below run the activity's own
		// create and prepare steps.
		Menu menu = new PopupMenu(map, null).getMenu();
		map.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		map.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		assertTrue(menu.findItem(R.id.action_sos).isVisible());
		RoadAssistanceActivity help = openRoadAssistance(map);
		help.findViewById(R.id.button_write).performClick();
		Activity issue = AppDriver.front();
		assertTrue("in front: " + issue, issue instanceof MinorIssueActivity);

		// Confirming with nothing chosen only shows the empty-report toast.
		DropoffTest.click(issue, R.string.button_confirm);
		assertEquals(issue.getString(R.string.minor_issue_empty), ShadowToast.getTextOfLatestToast());

		issue.findViewById(R.id.checkBoxDrinkLayout).performClick();
		issue.findViewById(R.id.checkBoxFineLayout).performClick();
		issue.findViewById(R.id.front_left_problem_toggle).performClick();
		((TextView) issue.findViewById(R.id.minor_issue_comments)).setText("Scratched mirror");
		DropoffTest.click(issue, R.string.button_confirm);
		// Polls for up to 10000 ms until the server's answer finishes the issue screen.
		assertTrue(AppDriver.waitFor(() -> issue.isFinishing(), 10000));
		assertEquals(issue.getString(R.string.minor_issue_sent), ShadowToast.getTextOfLatestToast());
		JsonObject sent = CarSharingServer.state().activeRental(1).minorIssues.get(0);
		assertEquals("true", sent.get("dirtySeats").getAsString());
		assertEquals("true", sent.get("finedVehicle").getAsString());
		// Only one body toggle was tapped, so exactly one body issue is sent.
		assertEquals(1, sent.getAsJsonArray("carBodyIssues").size());
		assertEquals("Scratched mirror", sent.get("comment").getAsString());
	}

	@Test
	public void minorIssueOutsideRentalShowsAlert() {
		Activity drawer = AppDriver.loginToDrawer("mario.rossi@example.com", "Password1", false);
		RoadAssistanceActivity help = openRoadAssistance(drawer);
		help.findViewById(R.id.button_write).performClick();
		assertEquals(help.getString(R.string.road_assistance_minor_issue_alert_message), AppDriver.dialogTexts().get(1));
		// Outside a rental the alert is shown and no issue screen opens.
		assertTrue(AppDriver.front() == help);
	}
}
