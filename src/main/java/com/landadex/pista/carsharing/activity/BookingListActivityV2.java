/*
 * Shows the user's invoices. onCreate places a BookingListFragment in the container, starts
 * FattureTask with a pending intent from InvoicesReceiver, and shows a loading dialog. When the
 * response arrives, the receiver looks up the list view, binds an InvoiceAdapter whose choose
 * events come back to this activity, and switches between the list and the empty text. On failure
 * it shows an error dialog. Both paths hide the loading dialog and unregister the receiver.
 * onDestroy unregisters it again, for a load that is still unanswered.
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
import android.widget.ListView;
import android.widget.TextView;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.InvoiceAdapter;
import com.landadex.pista.carsharing.LoadingDialogHelper;
import com.landadex.pista.carsharing.StyledAlertBuilder;
import com.landadex.pista.carsharing.activity.callback.OnChooseListener;
import com.landadex.pista.carsharing.fragments.BookingListFragment;
import com.landadex.pista.carsharing.model.Invoices;
import com.landadex.pista.carsharing.network.ResponseReceiver;
import com.landadex.pista.carsharing.task.FattureTask;

import java.util.ArrayList;
import java.util.List;

public class BookingListActivityV2 extends BaseActivity implements
		OnChooseListener {

	private LoadingDialogHelper loadingHelper;

	/**
	 * Null until the receiver stores the response.
	 */
	private List<Invoices> invoices;
	private ListView invoicesListView;
	private FattureTask invoicesTask;
	private InvoicesReceiver invoicesReceiver;
	private TextView emptyText;
	private BookingListFragment invoicesFragment;

	/**
	 * Choose events from the adapter's rows arrive here and are ignored.
	 */
	@Override
	public void onChoose(View v) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conteiner_booking_details);
		invoicesFragment = BookingListFragment.newInstance();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.conteiner_booking_details, invoicesFragment)
				.commit();
		 // Show the Up button in the action bar.
	    getActionBar().setDisplayHomeAsUpEnabled(true);

		invoicesReceiver = new InvoicesReceiver();

		// If the receiver is already registered, it is unregistered before a pending intent is
		// created from it.
		if (invoicesReceiver.isRegistered()) {
			invoicesReceiver.unregister(this);
		}

		final PendingIntent pendingIntent = invoicesReceiver
				.createPendingIntent(this);

		// The pending intent goes both to the task's constructor and to execute.
		invoicesTask = new FattureTask(pendingIntent, this);
		invoicesTask.execute(pendingIntent);

		// The loading dialog is shown after the task has started, and both receiver paths hide it.
		loadingHelper = new LoadingDialogHelper(this);
		loadingHelper.showLoading();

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
    }


	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		return true;
	}



	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * A load still unanswered when the screen closes is dropped, so its receiver holds on to the
	 * activity no longer.
	 */
	@Override
	protected void onDestroy() {
		invoicesReceiver.unregister(this);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
	        // This ID represents the Home or Up button.
			finish();
	        return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private class InvoicesReceiver extends ResponseReceiver {
		@SuppressWarnings("unchecked")
		@Override
		public void handleResponse(final Context context, final Intent intent) {
            loadingHelper.hideDialog();

			invoices = (ArrayList<Invoices>) intent.getExtras().getSerializable("data");

			// The list view and empty text are looked up by id only when the response arrives, not
			// in onCreate.
			invoicesListView = (ListView) findViewById(R.id.booking_listview);

            InvoiceAdapter invoiceAdapter = new InvoiceAdapter(BookingListActivityV2.this, invoices, "");
	        invoicesListView.setAdapter(invoiceAdapter);
	        // The adapter is given this activity as its choose listener, so row choices reach
	        // onChoose.
	        invoiceAdapter.setChooseListener(BookingListActivityV2.this);

			emptyText = (TextView) findViewById(R.id.fatture_empty_text);

			// Unregistered after the response, as after an error, so only one result is handled per
			// load.
			unregister(context);

			// With zero invoices the empty text shows and the list becomes INVISIBLE, which,
			// unlike GONE, keeps its layout space. Otherwise the two swap.
			if (invoices.size() == 0) {
				emptyText.setVisibility(View.VISIBLE);
				invoicesListView.setVisibility(View.INVISIBLE);

			} else {
				emptyText.setVisibility(View.INVISIBLE);
				invoicesListView.setVisibility(View.VISIBLE);
			}


		}

        @Override
        public void showError(Context context, Intent intent) {
            loadingHelper.hideDialog();
            // Unregistering here too means an error, like a success, ends the load.
            unregister(context);
            BookingListActivityV2.this.showLoadError();
        }
	}


	@Override
	protected String getScreenName() {
		return "BookingList";
	}

}
