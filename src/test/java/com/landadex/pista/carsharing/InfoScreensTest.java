/*
 * Opens the drawer's read-only screens and checks what they show against data served by
 * CarSharingServer, reset before each test. openFromDrawer logs in on first use, keeps the drawer
 * in a field and clicks the list row at a drawer position. The screens load in the background, so
 * checks wait for visible texts, adapters or drawables. Links and web pages are checked through
 * the started intent or the loaded URL, built on CarSharingServer.baseUrl(). Expected texts follow
 * from the seed rental; for instance, invoices add 22% tax to its cost.
 */
package com.landadex.pista.carsharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.landadex.pista.carsharing.activity.ArchiveActivity;
import com.landadex.pista.carsharing.activity.BookingListActivityV2;
import com.landadex.pista.carsharing.activity.FaqActivity;
import com.landadex.pista.carsharing.activity.FiatWorldActivity;
import com.landadex.pista.carsharing.activity.FiatWorldDetailActivity;
import com.landadex.pista.carsharing.activity.InfoActivity;
import com.landadex.pista.carsharing.activity.SchedaProfiloActivity;
import com.landadex.pista.carsharing.activity.TariffeActivity;
import com.landadex.pista.carsharing.server.CarSharingServer;
import com.targatelematics.whitelabel.carsharing.R;

/**
 * The drawer's read-only screens and the map's FAQ, against the stand-in: past rentals and their
 * report mail (job 24), invoices (25), usage profile (26), info, tariffs and FAQ (30) and the
 * brand's models (31). The seed user has one closed rental: 8 km, 20 minutes, 5.80 EUR.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

	/**
	 * The seed user, whose only rental is closed rental 1001.
	 */
	private static final String EMAIL = "mario.rossi@example.com";

	// Drawer positions (DrawerActivity.buildDrawerItems).
	private static final int ARCHIVE = 2;
	/**
	 * Must follow the drawer order checked in DrawerHubTest, where Map is 0 and Bookings 1.
	 */
	private static final int INVOICES = 3;
	private static final int PROFILE = 4;
	private static final int TARIFFS = 5;
	private static final int INFO = 6;
	private static final int FIAT_WORLD = 7;

	/**
	 * Set by the first openFromDrawer and reused, so a test opening two screens logs in once;
	 * JUnit builds a new instance per test, so each test starts with null.
	 */
	private Activity drawer;

	@Before
	public void startServer() {
		CarSharingServer.start();
		CarSharingServer.reset();
	}

	/** Logs in and taps the drawer item; returns the screen it opens. */
	private Activity openFromDrawer(int position) {
		if (drawer == null) {
			drawer = AppDriver.loginToDrawer(EMAIL, "Password1", false);
		}
		ListView items = (ListView) ((FragmentActivity) drawer).getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer).getView();
		// Clicks the list's existing child view, so the row must already be laid out; idle(100)
		// then returns whatever is in front.
		items.performItemClick(items.getChildAt(position), position, position);
		return AppDriver.idle(100);
	}

	private static List<String> texts(Activity activity) {
		return AppDriver.visibleTexts(activity.getWindow().getDecorView());
	}

	private static boolean waitForText(Activity activity, String text) {
		// Polls up to 20000 ms for an exact match among the visible texts.
		return AppDriver.waitFor(() -> texts(activity).contains(text), 20000);
	}

	@Test
	public void archiveListsClosedRentalAndTapMailsItsReport() {
		Activity archive = openFromDrawer(ARCHIVE);
		assertTrue(archive instanceof ArchiveActivity);
		// On failure the message lists every text found.
		assertTrue(texts(archive).toString(), waitForText(archive, "8.0km"));
		assertTrue(texts(archive).contains("0h 20m"));
		assertTrue(texts(archive).contains("5.80 €"));

		ListView list = (ListView) archive.findViewById(R.id.archiveExpandableListView);
		// Tapping the first row asks the server to mail that rental's report; the toast confirms
		// it, and the server counts one mail on rental 1001.
		list.performItemClick(list.getChildAt(0), 0, 0);
		String sent = archive.getString(R.string.archive_details_sent_acknowledgment);
		assertTrue(AppDriver.waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()), 20000));
		assertEquals(1, CarSharingServer.state().rental(1001).reportMails);
	}

	@Test
	public void invoicesBuiltFromClosedRentals() {
		Activity invoices = openFromDrawer(INVOICES);
		assertTrue(invoices instanceof BookingListActivityV2);
		// cost, tax at 22% and total
		assertTrue(texts(invoices).toString(), waitForText(invoices, "7.08 €"));
		assertTrue(texts(invoices).contains("5.80 €"));
		assertTrue(texts(invoices).contains("1.28 €"));
	}

	@Test
	public void withoutClosedRentalsArchiveAndInvoicesShowEmptyTexts() {
		// With every rental removed, both screens receive empty lists.
		CarSharingServer.state().rentals.clear();
		Activity archive = openFromDrawer(ARCHIVE);
		assertTrue(waitForText(archive, archive.getString(R.string.archive_empty_text)));
		// Finishing the archive returns to the same drawer for the second click.
		archive.finish();
		Activity invoices = openFromDrawer(INVOICES);
		assertTrue(invoices instanceof BookingListActivityV2);
		assertTrue(waitForText(invoices, invoices.getString(R.string.fatture_empty_text)));
	}

	@Test
	public void profileShowsValuesComputedByServer() {
		Activity profile = openFromDrawer(PROFILE);
		assertTrue(profile instanceof SchedaProfiloActivity);
		ListView list = (ListView) profile.findViewById(R.id.profileExpandableListView);
		// The adapter is set only once the profile arrives from the server.
		assertTrue(AppDriver.waitFor(() -> list.getAdapter() != null, 20000));
		// Every row as the list shows it when scrolled.
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView inflates a fresh row, so rows not on screen are read too.
			View row = list.getAdapter().getView(i, null, list);
			for (int id : new int[] { R.id.lbl_title_profile, R.id.txt_profile, R.id.txt_value_orologio }) {
				rows.add(((TextView) row.findViewById(id)).getText().toString());
			}
		}
		// Distance, count and time follow from the single closed rental: 8 km, 1 rental, 20
		// minutes.
		assertTrue(rows.toString(), rows.contains("DISTANCE TRAVELLED"));
		assertTrue(rows.contains("8 km"));
		assertTrue(rows.contains("1"));
		assertTrue(rows.contains("0h 20m"));
		assertTrue(rows.contains("30 min"));
		// Row 1 drawn into the recycled view of row 3 shows no watch.
		View recycled = list.getAdapter().getView(1, list.getAdapter().getView(3, null, list), list);
		assertEquals("", ((TextView) recycled.findViewById(R.id.txt_value_orologio)).getText().toString());
		assertEquals(null, ((ImageView) recycled.findViewById(R.id.immagine_orologio)).getDrawable());
	}

	@Test
	public void infoTariffsAndFaq() {
		Activity info = openFromDrawer(INFO);
		assertTrue(info instanceof InfoActivity);
		assertTrue(texts(info).toString(), texts(info).contains("Car Sharing 1.0 1"));
		info.findViewById(R.id.register_privacy_info).performClick();
		Intent privacy = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, privacy.getAction());
		// The privacy link opens an ACTION_VIEW intent at baseUrl plus privacy.
		assertEquals(CarSharingServer.baseUrl() + "privacy", privacy.getDataString());
		info.finish();

		Activity tariffs = openFromDrawer(TARIFFS);
		assertTrue(tariffs instanceof TariffeActivity);
		assertEquals(CarSharingServer.baseUrl() + "portal?p=prices&inwebview",
				shadowOf((WebView) tariffs.findViewById(R.id.main_wv_tariffe)).getLastLoadedUrl());
		tariffs.finish();
		// front() after finishing brings the drawer back before its menu is clicked.
		AppDriver.front();

		shadowOf(drawer).clickMenuItem(R.id.action_faq);
		Activity faq = AppDriver.idle(100);
		assertTrue(faq instanceof FaqActivity);
		// The FAQ screen's WebView is the first child of its content view.
		WebView page = (WebView) ((ViewGroup) faq.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(CarSharingServer.baseUrl() + "portal?p=faq&inwebview", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void fiatWorldGridDetailAndDiscoverMore() {
		Activity models = openFromDrawer(FIAT_WORLD);
		assertTrue(models instanceof FiatWorldActivity);
		GridView grid = (GridView) models.findViewById(R.id.thumbGrid);
		assertTrue(waitForText(models, "Fiat 500e"));
		assertTrue(texts(models).contains("Fiat Panda"));
		// The icons come from the stand-in.
		assertTrue(AppDriver.waitFor(() -> ((ImageView) grid.getChildAt(0).findViewById(R.id.fiat_world_item_icona))
				.getDrawable() != null, 20000));

		// The second tile opens its detail screen.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Activity detail = AppDriver.idle(100);
		assertTrue(detail instanceof FiatWorldDetailActivity);
		assertTrue(texts(detail).toString(), texts(detail).contains("Elettrica"));
		ImageView side = (ImageView) detail.findViewById(R.id.fiat_world_detail_image);
		// The detail image also loads in the background.
		assertTrue(AppDriver.waitFor(() -> side.getDrawable() != null, 20000));

		AppDriver.withText(detail.getWindow().getDecorView(), detail.getString(R.string.fiat_world_discover_more)).performClick();
		Intent more = shadowOf(detail).getNextStartedActivity();
		assertNotNull(more);
		// Discover more opens the model's portal page on the server.
		assertEquals(CarSharingServer.baseUrl() + "portal?p=500e", more.getDataString());
	}
}
