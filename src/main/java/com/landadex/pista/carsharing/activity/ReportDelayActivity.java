/*
 * Collects a delay report for the current rental, made of minutes, a reason from a fixed list and
 * a comment, and sends it with DelayTask. The submit click parses the minutes, fills a Delay and
 * starts the task with the rental id from AppStateManager; DelaySubmitReceiver then either
 * finishes the screen with the entered minutes as its result or marks the result cancelled after
 * the error dialog. The home button closes the screen without sending.
 */
package com.landadex.pista.carsharing.activity;

import android.app.ActionBar;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AppStateManager;
import com.landadex.pista.carsharing.DialogFactory;
import com.landadex.pista.carsharing.model.Delay;
import com.landadex.pista.carsharing.network.DialogReceiver;
import com.landadex.pista.carsharing.task.DelayTask;

import java.util.Arrays;
import java.util.List;

public class ReportDelayActivity extends BaseActivity {

    private EditText minutesField;
    private Spinner reasonSpinner;
    private EditText commentField;

    @Override
	protected String getScreenName()
	{
		return null;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_delay);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

        minutesField = (EditText) findViewById(R.id.ed_delay_minutes);

        reasonSpinner = (Spinner) findViewById(R.id.spnReason);

		// setting adapter for spinner
		List<String> reasons = Arrays.asList(getResources().getStringArray(R.array.array_delay_reason));
		ArrayAdapter<String> reasonAdapter = new ArrayAdapter<String>(this, R.layout.spinner_custom_item, reasons);
		reasonAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		reasonSpinner.setAdapter(reasonAdapter);
		reasonSpinner.setBackground(null);

		commentField = (EditText) findViewById(R.id.ed_delay_comment);

		Button submitButton = (Button) findViewById(R.id.btn_create_booking);
		
		submitButton.setCompoundDrawablesWithIntrinsicBounds(this.getResources().getDrawable(R.drawable.aggiungi_ritardo), null, null, null);
		submitButton.setCompoundDrawablePadding(10);
		submitButton.setText(R.string.submit_delay_button);
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{

				// A fresh Delay is built on each click, so a failed attempt leaves nothing behind
				// for the next one.
				Delay delay = new Delay();

				// The field must hold a whole number within long range, because parseLong accepts
				// nothing else; otherwise the field shows an error and nothing is sent.
				try {
					delay.setMinutes(Long.parseLong(minutesField.getText().toString()));
				} catch (NumberFormatException e) {
					minutesField.setError(getString(R.string.login_error_field_required));
					return;
				}
				delay.setComment(commentField.getText().toString());
				// For an ArrayAdapter the item id equals the position, so the reason sent is the
				// zero-based index in array_delay_reason; picking the third entry sends 2.
				delay.setReason(reasonSpinner.getSelectedItemId());

				DelaySubmitReceiver receiver = new DelaySubmitReceiver(R.string.submit_delay_failure_title, R.string.submit_delay_failure_text, DialogFactory.createNoOpClickListener());
				receiver.setListener(ReportDelayActivity.this.getHelper());

				// The rental id comes from the app-wide session, not from anything passed to this
				// screen.
				PendingIntent pendingIntent = receiver.createPendingIntent(v.getContext());
				AppStateManager session = AppStateManager.getInstance(v.getContext().getApplicationContext());
				new DelayTask(pendingIntent, v.getContext(), session.getRentalId(), delay).doExecute();
			}
		});
		
		 reasonSpinner.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Hides the soft keyboard through the minutes field's window token; returning
				// false lets the spinner still handle the touch and open its list.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(minutesField.getWindowToken(), 0);
				return false;
			}
		});
    }

	/**
	 * On success it shows a toast and finishes with the minutes. On failure the base version shows
	 * the error dialog, and the result is marked as cancelled, leaving the screen open.
	 */
	private class DelaySubmitReceiver extends DialogReceiver {

		public DelaySubmitReceiver(int titleResId, int messageResId, DialogInterface.OnClickListener listener) {
			super(titleResId, messageResId, listener);
		}

		@Override
		public void handleResponse(Context context, Intent intent) {
			Toast.makeText(context, R.string.delay_subitted, Toast.LENGTH_SHORT).show();
			finishWithMinutes();
		}

		@Override
		public void showError(Context context, Intent intent) {
			super.showError(context, intent);
			markCancelled();
		}
	}

	/**
	 * The minutes go back as the field's text rather than the parsed long; since this follows a
	 * successful parse, the text is a whole number such as "15".
	 */
	private void finishWithMinutes (){
		Intent data = new Intent();
		data.putExtra("param_minutes", minutesField.getText().toString());
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Sets RESULT_CANCELED without finishing, so the user can correct the form and resend.
	 */
	private void markCancelled (){
		setResult(RESULT_CANCELED);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {	            
	        // Up in the action bar just finishes, keeping whatever result was last set.
	        case android.R.id.home:
	            finish();
	            return true;
	        default:	            
	            return super.onOptionsItemSelected(item);
		}	    
	   
	}
}
