/*
 * Loads the user's past rentals from the server into a list, and a tap on a rental asks the server
 * to mail that rental's report. loadRentals shows a loading dialog and starts RentalTask with a
 * pending intent from the shared RentalsReceiver. That receiver then stores the list in rentals,
 * binds a new ArchiveAdapter, shows or hides the empty text and hides the dialog. On failure it
 * shows an error dialog instead. sendPenaltyReport uses a separate ReportErrorReceiver per
 * request, whose second listener repeats the same request.
 */
package com.landadex.pista.carsharing.activity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AnalyticsUtil;
import com.landadex.pista.carsharing.ArchiveAdapter;
import com.landadex.pista.carsharing.DialogFactory;
import com.landadex.pista.carsharing.LoadingDialogHelper;
import com.landadex.pista.carsharing.StyledAlertBuilder;
import com.landadex.pista.carsharing.model.RentalDetail;
import com.landadex.pista.carsharing.network.ResponseReceiver;
import com.landadex.pista.carsharing.network.TwoButtonDialogReceiver;
import com.landadex.pista.carsharing.task.RentalTask;
import com.landadex.pista.carsharing.task.ReportMailPenaleTask;

import java.util.ArrayList;

public class ArchiveActivity extends BaseActivity {
	/**
	 * Created once in onCreate and reused by every loadRentals call.
	 */
	private RentalsReceiver rentalsReceiver;
	private RentalTask rentalTask;

	ListView archiveListView;
	/**
	 * Null until the first response arrives. Item positions from the list view index straight into
	 * it, because the adapter is built over this same list.
	 */
	ArrayList<RentalDetail> rentals;

	ArchiveAdapter rentalAdapter;

	/**
	 * A new helper is made on each loadRentals call. The success and error paths both hide it.
	 */
	LoadingDialogHelper loadingHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_archive);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		archiveListView = (ListView) findViewById(R.id.archiveExpandableListView);
		// A tapped rental asks the server to mail its report.
		archiveListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped row's position picks the rental, so row 2 sends the report for
				// rentals.get(2).
				sendPenaltyReport(rentals.get(position).getRentalId());
			}
		});
		rentalsReceiver = new RentalsReceiver();

		loadRentals();

	}

	@Override
	protected String getScreenName() {
		return "archive";
	}

	private void bindRentalAdapter() {
		this.rentalAdapter = new ArchiveAdapter(this,
				rentals);
		this.archiveListView.setAdapter(this.rentalAdapter);
	}

	/**
	 * The rentalId is final because the retry listener captures it, so a retry resends the report
	 * for the same rental.
	 */
	protected void sendPenaltyReport(final Long rentalId) {
		final ReportErrorReceiver receiver = new ReportErrorReceiver(
				R.string.alert_error_title, R.string.alert_error_text,
				DialogFactory.createNoOpClickListener(),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendPenaltyReport(rentalId);
					}
				});
		receiver.setListener(getHelper());
		final PendingIntent pendingIntent = receiver.createPendingIntent(this);
		new ReportMailPenaleTask(rentalId, pendingIntent, this).doExecute();
	}

	protected void showReportSentToast() {
		Toast.makeText(this, getString(R.string.archive_details_sent_acknowledgment),
				Toast.LENGTH_LONG).show();
	}

	public void loadRentals() {
		loadingHelper = new LoadingDialogHelper(this);
		loadingHelper.showLoading();
		// A receiver still registered from an earlier load is unregistered before a new pending
		// intent is created from it.
		if (this.rentalsReceiver.isRegistered()) {
			this.rentalsReceiver.unregister(this);
		}
		final PendingIntent pendingIntent = this.rentalsReceiver.createPendingIntent(this);
		ArchiveActivity.this.rentalTask = new RentalTask(pendingIntent, this);
		this.rentalTask.execute(pendingIntent);
	}

    private void showLoadError() {
        StyledAlertBuilder builder = new StyledAlertBuilder(this);
        Resources res = getResources();
        String message    = res.getString(R.string.errore_ricerca_lista);

        builder.setTitle(  res.getString(R.string.alert_error_title));
        builder.setMessage(message);
        builder.setButtonIcons( R.drawable.close_color , -1, -1 );
        builder.setWideButtons(true);
        builder.setPositiveButton( res.getString(R.string.button_close), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    		}
    	})
    	.show();

        // The loading dialog is hidden only after the error dialog has been shown.
        loadingHelper.hideDialog();
    }

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Returns true without inflating anything, so no menu items are added here.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// This ID represents the Home or Up button.
			finish();
			return true;
		case R.id.action_report_mail:
			// This item only logs an analytics event. Report mails are sent through
			// sendPenaltyReport, when a rental is tapped.
			AnalyticsUtil.getInstance().trackEventWithoutValue(
					"B1",
					"B1");
			return true;
		// Opens road assistance on top of the archive, which stays on the back stack.
		case R.id.action_sos:
			final Intent intent = new Intent(this,
					RoadAssistanceActivity.class);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private class RentalsReceiver extends ResponseReceiver {
		@SuppressWarnings("unchecked")
		@Override
		public void handleResponse(Context context, Intent intent) {
			ArchiveActivity.this.rentals = (ArrayList<RentalDetail>) intent
					.getExtras().getSerializable("data");
			bindRentalAdapter();
			TextView emptyText =(TextView)findViewById(R.id.archive_empty_text);
			// An empty list is still bound, with zero rows, and the empty text shows in its place.
			if(ArchiveActivity.this.rentals.size() == 0)
				emptyText.setVisibility(View.VISIBLE);
			else
				emptyText.setVisibility(View.GONE);

			loadingHelper.hideDialog();
		}
		@Override
		public void showError(Context context, Intent intent) {
			showLoadError();
			loadingHelper.hideDialog();
		}

	}

	/**
	 * A successful send only shows an acknowledgment toast. The title, text and both listeners go
	 * to TwoButtonDialogReceiver.
	 */
	class ReportErrorReceiver extends TwoButtonDialogReceiver {
        public ReportErrorReceiver(final int title, final int text, final DialogInterface.OnClickListener first,
                                   final DialogInterface.OnClickListener second) {
            super(title, text, first, second);
        }

        @Override
        public void handleResponse(final Context context, final Intent intent) {
            ArchiveActivity.this.showReportSentToast();
        }

    }


}
