package com.landadex.pista.carsharing.activity;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.countrypicker.CountryPickerDialog;
import com.countrypicker.OnCountryPickedListener;
import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AnalyticsUtil;
import com.landadex.pista.carsharing.DialogFactory;
import com.landadex.pista.carsharing.StyledAlertBuilder;
import com.landadex.pista.carsharing.core.SessionManager;
import com.landadex.pista.carsharing.fragments.DatePickerFragment;
import com.landadex.pista.carsharing.helper.ErrorDisplayable;
import com.landadex.pista.carsharing.helper.TextFieldError;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.model.Account;
import com.landadex.pista.carsharing.network.ResponseReceiver;
import com.landadex.pista.carsharing.network.TwoButtonDialogReceiver;
import com.landadex.pista.carsharing.task.UpdateAccountTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Account screen. The portal's account page is shown in a WebView logged in with the current
 * session, and Back on it brings up the native form, filled with the account as the server holds
 * it. The activity closes when the portal reaches one of its end-of-flow URLs.
 */
public class AccountActivity extends BaseActivity implements
		DatePickerFragment.DateSelectionListener {
	private EditText fullNameField;
	private EditText telephoneField;
	private Account account;
	private Account originalAccount;
	private TextView licenseExpiryField;
	private EditText licenseNumberField;
	private TextView licenseCountryField;
	private View accountForm;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_account);
		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// bind GUI
		accountForm = findViewById(R.id.account_form);
		webView = (WebView) findViewById(R.id.main_wv_account);

		// The portal page needs JavaScript. Overview mode with a wide viewport fits the wide page
		// to the screen.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setVisibility(View.VISIBLE);

		// The form is hidden so only the WebView shows, until Back hides the WebView.
		accountForm.setVisibility(View.GONE);
		fullNameField = (EditText) findViewById(R.id.account_full_name);
		telephoneField = (EditText) findViewById(R.id.account_telephone);
		licenseNumberField = (EditText) findViewById(R.id.account_licence_number);
		licenseExpiryField = (TextView) findViewById(R.id.account_licence_expiry);
		licenseCountryField = (TextView) findViewById(R.id.account_licence_country);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				// Loading stops as soon as a resource URL carries an end-of-flow marker, so the
				// target page is not rendered, and onPageFinished then closes the screen. Matching
				// is by substring, so any URL containing either marker counts.
				if (url.contains("register_thx")
						|| url.contains("example:carsharing.close")) {
					view.stopLoading();
				}
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				// the portal signals the end of the flow through these URLs
				if (url.contains("register_thx")
						|| url.contains("example:carsharing.close")) {

					// Hidden first so the WebView is not visible while the activity finishes.
					webView.setVisibility(View.GONE);
					AccountActivity.this.onBackPressed();
				}
			}
		});

		// Session token, refresh token and expiry go in the request headers of the page load so the
		// portal opens already logged in, while the URL, which history, logs and referrers keep,
		// carries none of them.
		String urlAccount = SessionManager.getInstance(this).getPortalUrl() + "?t=sv:app_login&"
				+ "inwebview";
		Map<String, String> sessionHeaders = new HashMap<String, String>();
		sessionHeaders.put("Authorization", "Bearer " + SessionManager.getInstance(this).getSession().getToken());
		sessionHeaders.put("X-Refresh-Token", SessionManager.getInstance(this).getSession().getRefreshToken());
		sessionHeaders.put("X-Token-Expires", "" + SessionManager.getInstance(this).getSession().getExpires());

		webView.loadUrl(urlAccount, sessionHeaders);

		// An account update without a body changes nothing and answers with the account as the
		// server holds it.
		new UpdateAccountTask(null, new AccountLoadReceiver().createPendingIntent(this), this).doExecute();
	}

	public void onLicenceExpiryDateClick(View v) {
		// Clears any previous validation error before the user picks a new date.
		licenseExpiryField.setError(null);
		showLicenceExpiryPicker();
	}

	public void onConfirmButtonClick(View v) {
		saveAccount();
		AnalyticsUtil.getInstance().trackEventWithoutValue(
				"A1",
				"save");
	}

	/**
	 * Only a form that differs from the saved baseline is submitted. An unchanged form shows a
	 * toast and sends nothing.
	 */
	private void saveAccount() {
		updateAccountFromForm();
		if (account.equals(originalAccount)) {
			Toast.makeText(this, R.string.account_nothing_to_save_text,
					Toast.LENGTH_SHORT).show();
		}

		else
			submitAccountUpdate();
	}

	public void onCancelButtonClick(View v) {
		discardChanges();
		AnalyticsUtil.getInstance().trackEventWithoutValue(
				"A1",
				"cancel");
	}

	public void onChangePasswordButtonClick(View v) {
		startChangePasswordActivity();
		AnalyticsUtil.getInstance().trackEventWithoutValue(
				"A1",
				"A2");
	}

	public void onLicenceCountryIssueClick(View v) {

		showCountryPicker();
	}

	/**
	 * Back on the portal page shows the form. Back on the form finishes, without the
	 * unsaved-changes prompt that discardChanges shows.
	 */
	@Override
	public void onBackPressed() {
		if (webView.getVisibility() == View.VISIBLE){
			webView.setVisibility(View.GONE);
			accountForm.setVisibility(View.VISIBLE);
			return;
		}
		this.finish();

	}

	@Override
	protected String getScreenName() {
		return "account";
	}

	/**
	 * Leaves at once when nothing changed. Otherwise it asks before dropping edits, and the No
	 * button keeps the user on the screen.
	 */
	protected void discardChanges() {
		updateAccountFromForm();
		if (account.equals(originalAccount)) {
			// datai account non sono stati modificati
			finish();
		} else {
			// i dati modificati saranni persi procedere?
			final StyledAlertBuilder builder = new StyledAlertBuilder(this);
			builder.setTitle(R.string.account_alert_discard_changes)
					.setMessage(R.string.account_alert_discard_changes_text)
					.setPositiveButton(R.string.button_yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}
					).setNegativeButton(R.string.button_no,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									});
					final Dialog dialog = builder.create();
					dialog.show();
	            }

	}

	public void showLicenceExpiryPicker() {
		// A null or unusable expiry date is only logged. The picker then opens on today, since a
		// new GregorianCalendar starts at the current time.
		Date expiryDate = account.getLicenseExpiryDate();
        Calendar c = new GregorianCalendar();
		try {
			c.setTime(expiryDate);
		} catch(Exception e) {
			Logger.error("***", e.getMessage());
		}
		int year = c.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based (January is 0) and is passed on unchanged.
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		
		
		DatePickerFragment.newInstance(year, month, day, null).show(getFragmentManager(), "expiry_date_picker");

	}
	
	@Override
	public void onDateChosen(Date date) {
		setLicenceExpiryDate(date);
	}
	
	public void setLicenceExpiryDate(Date date) {
		account.setLicenseExpiryDate(date);
		licenseExpiryField.setError(null);
		licenseExpiryField
				.setText(account.getLicenseExpiryDateFormattedString());
	}

	protected void startChangePasswordActivity() {
		Logger.debug("CarSharing", "startChangePasswordActivity ");
		Intent intent = new Intent(this, PasswordChangeActivity.class);
		intent.putExtra("PREVIOUS_ACTIVITY", AccountActivity.class.getName());
		startActivity(intent);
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

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Re-reads the form even when called from saveAccount, because the retry button calls this
	 * method directly.
	 */
	private void submitAccountUpdate() {
		updateAccountFromForm();
		final List<ErrorDisplayable> errors = validateForm();
		// controller risultati della validazione
		if (errors.isEmpty()) {
			AccountSaveReceiver receiver = new AccountSaveReceiver(
					R.string.alert_error_title, // titolo dialog errore
					R.string.alert_error_text, // messaggio dialog errore
					DialogFactory.createNoOpClickListener(),
					new DialogInterface.OnClickListener() {
						// opzione retry: richiama la stessa submit
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Each retry builds a new receiver and pending intent and re-validates
							// the form with its current content.
							submitAccountUpdate();
						}
					});
			receiver.setListener(helper);
			final PendingIntent pendingIntent = receiver
					.createPendingIntent(this);
			// istanzi task aggiornamento account
			new UpdateAccountTask(account, pendingIntent, this).doExecute();
		} else {
			// Only the first failing field is shown, in the order validateForm checks the fields.
			errors.get(0).showError();
		}
	}

	private void updateAccountFromForm() {
		try{
	    	account.setFullName(fullNameField.getText().toString());
	    	account.setTelephone(telephoneField.getText().toString());
	    	// Email is always copied from the original, so it is never edited here and never
	    	// counts as a change.
	    	account.setEmail(originalAccount.getEmail());
	    	account.setLicenseNumber(licenseNumberField.getText().toString());
	    }catch(Exception e){
	        Logger.error("CarSharing", e.getMessage());
	    }
	}

	/**
	 * Errors come back in field order: name, phone, licence number, expiry, country. An empty list
	 * means the account may be submitted. Expiry and country are checked by their displayed text,
	 * so they count as set only after a picker has filled them.
	 */
	public List<ErrorDisplayable> validateForm() {
		final List<ErrorDisplayable> errors = new ArrayList<ErrorDisplayable>();

		if (!account.isFullNameValid())
			errors.add(new TextFieldError(fullNameField, getString(R.string.account_name_error)));

		if (!account.isPhoneValid())
			errors.add(new TextFieldError(telephoneField, getString(R.string.account_phone_error)));

		if (licenseNumberField.length() <= 0)
			errors.add(new TextFieldError(licenseNumberField, getString(R.string.account_licence_num_error)));

		if (licenseExpiryField.length() <= 0)
			errors.add(new TextFieldError(licenseExpiryField, getString(R.string.account_licence_date_error)));

		if ((licenseCountryField.length() <= 0))
			errors.add(new TextFieldError(licenseCountryField, getString(R.string.account_licence_country_error)));

		return errors;
	}

	private void showCountryPicker() {
		final CountryPickerDialog countryPickerDialog = CountryPickerDialog
				.newInstance(getResources().getString(
						R.string.alert_dialog_country_picker_title));
		countryPickerDialog.show(getSupportFragmentManager(), "COUNTRY_PICKER");
		countryPickerDialog.setOnCountryPickedListener(new OnCountryPickedListener() {

					@Override
					public void onCountryPicked(String country, String code) {
						countryPickerDialog.dismiss();
						// The account stores the country code, while the field shows the country
						// name.
						account.setLicenseCountry(code);
						licenseCountryField.setError(null);
						licenseCountryField.setText(country);
					}
				});
	}



	/**
	 * Fills the form with the loaded account, which becomes the comparison baseline. The edited
	 * account starts from its licence expiry and country, which only the pickers change.
	 */
	private class AccountLoadReceiver extends ResponseReceiver {

		@Override
		public void handleResponse(Context context, Intent intent) {
			unregister(context);
			originalAccount = (Account) intent.getSerializableExtra("data");
			account = new Account();
			account.setLicenseExpiryDate(originalAccount.getLicenseExpiryDate());
			account.setLicenseCountry(originalAccount.getLicenseCountry());
			fullNameField.setText(originalAccount.getFullName());
			telephoneField.setText(originalAccount.getTelephone());
			licenseNumberField.setText(originalAccount.getLicenseNumber());
			licenseExpiryField.setText(originalAccount.getLicenseExpiryDateFormattedString());
			licenseCountryField.setText(originalAccount.getLicenseCountry());
		}
	}

	/**
	 * Handles the update result. The second listener re-submits; the first does nothing.
	 */
	private class AccountSaveReceiver extends TwoButtonDialogReceiver {
		AccountSaveReceiver(int titleRsc, int message,
				DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
			super(titleRsc, message, okListener, cancelListener);
		}

		@Override
		public void handleResponse(Context context, Intent intent) {
Logger.debug("CarSharing", "Riempio il form di account coi dati");
			// After a successful save the account as the server stored it becomes the comparison
			// baseline for saveAccount and discardChanges.
			originalAccount = (Account) intent.getSerializableExtra("data");

			Toast.makeText(
					AccountActivity.this,
					AccountActivity.this.getString(R.string.account_changes_saved),
					Toast.LENGTH_LONG).show();
		}
	}
}
