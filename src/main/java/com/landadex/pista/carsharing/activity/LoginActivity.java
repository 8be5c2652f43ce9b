/*
 * Signs a user in with email and password, and offers registration in an embedded web page.
 * attemptLogin validates both fields and, if they pass, performLogin clears stored rental and
 * booking keys, shows a loading dialog and calls AuthService. The reply reaches
 * LoginResultReceiver through a pending intent. On success it either fires the caller's
 * responseIntent or finishes with RESULT_OK. On failure it picks an error dialog from the reply's
 * message. The register link hides the form behind a WebView, and back brings the form back before
 * it closes the screen.
 */
package com.landadex.pista.carsharing.activity;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AnalyticsUtil;
import com.landadex.pista.carsharing.AppStateManager;
import com.landadex.pista.carsharing.DialogFactory;
import com.landadex.pista.carsharing.LoadingDialogHelper;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.helper.ErrorDisplayable;
import com.landadex.pista.carsharing.helper.TextFieldError;
import com.landadex.pista.carsharing.model.ClientInformation;
import com.landadex.pista.carsharing.model.ContextApp;
import com.landadex.pista.carsharing.network.AuthService;
import com.landadex.pista.carsharing.network.ResponseReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends android.support.v4.app.FragmentActivity {


	// UI references.
	private AutoCompleteTextView emailField;
	private EditText passwordField;
	private View loginForm;
	private AuthService authService;
	private LoadingDialogHelper progressHelper;
	/**
	 * Optional; when given, a successful login sends it and finishes instead of setting a result.
	 */
	private PendingIntent responseIntent;
	private WebView webView;
	/**
	 * Set by attemptLogin and read again by the result receiver on success.
	 */
	private String password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		// Locked to portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		//Recovering the optional response intent
		Intent intent = getIntent();
		if (intent.hasExtra("responseIntent")) {
			responseIntent = intent.getParcelableExtra("responseIntent");
		}

		webView = (WebView)findViewById(R.id.main_wv_login);
		// Hidden until register is tapped; JavaScript is enabled, and overview mode with a wide
		// viewport fits the page to the screen width.
		webView.setVisibility(View.GONE);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);

		// Set up the login form.
		emailField = (AutoCompleteTextView) findViewById(R.id.email);

		passwordField = (EditText) findViewById(R.id.password_login_activity);
		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// The custom login action or IME_NULL (an Enter key press) submits and consumes
				// the event; other actions fall through.
				if (id == R.id.login || id == EditorInfo.IME_NULL) {
					attemptLogin();
					return true;
				}
				return false;
			}
		});

		Button emailSignInButton = (Button) findViewById(R.id.email_sign_in_button);
		emailSignInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptLogin();
			}
		});

		loginForm = findViewById(R.id.login_form);

		TextView registerView = (TextView) findViewById(R.id.register_login);
		registerView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				webView.setVisibility(View.VISIBLE);
				loginForm.setVisibility(View.GONE);

				webView.setWebViewClient(new WebViewClient(){

					@Override
					public void onPageFinished(WebView view, String url){
					}
				});
				// The register page is the client information's portal address with the register
				// query appended; a fixed default address is used only when no context app is
				// loaded.
				String url = "";
				ContextApp ca = AppStateManager.getInstance(getApplicationContext()).loadContextApp();
				if (ca != null) {
					ClientInformation cInfo = ca.getClientInformation();
					if (cInfo != null)
						url = cInfo.getPortalUrl() + "?t=user:register&inwebview";
				} else {
					url = "https://portal.example/CarSharing/b2c/portal?t=user:register&inwebview";
				}
				webView.loadUrl(url);
			}
		});
		registerView.setPaintFlags(registerView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);



	}

	@Override
	public void onBackPressed() {
		// With the WebView open, back only restores the form; it does not move through the web
		// page's history.
		if (webView.getVisibility() == View.VISIBLE) {
			loginForm.setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
		} else {
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsUtil.getInstance().trackScreen("L2");
	}


	public void attemptLogin() {
		String email = emailField.getText().toString();
		password = passwordField.getText().toString();

		// Old field errors are cleared first so only the current input's problems are marked.
		clearErrors();
		List<ErrorDisplayable> errors = validateInputs();
		if (errors.isEmpty()) {//se non ci sono errori di validazione nei campi
			AppStateManager.getInstance(this).setAccessToken(password);
			performLogin(email, password);
		} else {
			//prendo il primo errore e mostro il messaggio di errore
			errors.get(0).showError();
		}
	}

	private void clearErrors() {
		emailField.setError(null);
		passwordField.setError(null);
	}

	/**
	 * Each field yields at most one error and the email is checked first, so its error is the one
	 * shown. E.g. "abc1234" fails the 8-character rule and "abc12345" passes.
	 */
	public List<ErrorDisplayable> validateInputs() {
		List<ErrorDisplayable> errors = new ArrayList<ErrorDisplayable>();

		String email = emailField.getText().toString();
		String password = passwordField.getText().toString();

		if (TextUtils.isEmpty(email)) {//email nulla
			errors.add(new TextFieldError(emailField, getString(R.string.login_error_field_required)));
		} else if (!isValidEmail(email)) { // email sbagliata
			errors.add(new TextFieldError(emailField, getString(R.string.login_error_invalid_email)));
		}

		if (TextUtils.isEmpty(password)) {
			errors.add(new TextFieldError(passwordField, getString(R.string.login_error_field_required)));
		} else if (!isValidPassword(password)) {//password sbagliata
			errors.add(new TextFieldError(passwordField, getString(R.string.login_error_invalid_password)));
		}

		return errors;
	}

	private boolean isValidEmail(String email) {
		Pattern pattern = Patterns.EMAIL_ADDRESS;
		Matcher matcher = pattern.matcher(email);
		// Requires the whole text to match Android's email address pattern, not just a part of it.
		return matcher.matches();
	}

	private boolean isValidPassword(String pass) {
		return pass.length() >= 8;
	}

	private void performLogin(String email, String password) {
		//Mostra progress
		if (null == progressHelper) {
			progressHelper = new LoadingDialogHelper(this);
		}
		AppStateManager stateManager = AppStateManager.getInstance(this);
		// Every login resets the save-credentials choice so the user is asked again.
		stateManager.setAskSaveCredentials(true);
		stateManager.setSaveCredentials(false);
		// Removes the stored rental, booking and recovery keys so the new session starts without
		// them; commit writes the changes synchronously before the login request is sent.
		SharedPreferences settings = getSharedPreferences(getString(R.string.stato_applicazione_file_key), MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("idRental");
		editor.remove("statoNoleggio");
		editor.remove("idBooking");
		editor.remove("idNoleggioRecovery");
		editor.commit();
		progressHelper.showLoading();

        AppStateManager.getInstance(this).setShowPromo(true);
		// Routes the AuthService reply to a new LoginResultReceiver.
		PendingIntent intent = new LoginResultReceiver().createPendingIntent(this);
		authService = AuthService.getInstance(this);
		authService.login(email, password, intent);
	}

	public void onForgotPasswordClick(View v) {
		Intent intent = new Intent(this, ForgotPasswordActivity.class);
		startActivity(intent);
		// This screen finishes, so back from the forgot-password screen does not return here.
		finish();
		AnalyticsUtil.getInstance().trackEventWithoutValue("L2", "L4");
	}

	/**
	 * Receiver per la ricezione dello stato dell'autenticazione
	 *
	 */
	private class LoginResultReceiver extends ResponseReceiver {

		@Override
		public void handleResponse(Context context, Intent intent) {
			// Analytics gets value 1 on success and 0 on failure.
			AnalyticsUtil.getInstance().trackEventWithValue("L2", "L2", 1);
			AppStateManager.getInstance(LoginActivity.this).setTourId(password);
			if (responseIntent != null) {
				try {
					// If the pending intent was cancelled, only the error is logged and this
					// screen stays open.
					responseIntent.send();
					finish();
				} catch (PendingIntent.CanceledException e) {
					Logger.error("***", e.getMessage());
				}
			} else {
				finishWithSuccess();
			}
		}

		@Override
		public void notifyListener() {
			progressHelper.hideDialog();
		}

		@Override
		public void showError(Context context, Intent intent) {
			AnalyticsUtil.getInstance().trackEventWithValue("L2", "L2", 0);
			// The access token is cleared on every failure.
			AppStateManager.getInstance(LoginActivity.this).setAccessToken(null);
			// Branches are checked in order: an exact "Bad credentials" message marks the password
			// field; a message containing "activated", e.g. "Account not activated", gets the auth
			// error; any other non-empty message gets the startup error, and no message gets the
			// network error.
			if (isBadCredentials(intent)) {//errori di autenticazione
				passwordField.setError(getString(R.string.login_error_incorrect_password));
				Dialog dialog = DialogFactory.createResourceListenerDialog(context, R.string.alert_error_title,
						R.string.splash_dialog_startup_error, DialogFactory.createNoOpClickListener());
				dialog.show();
			} else if (intent.getExtras() != null && intent.getExtras().get("message") != null && intent.getExtras().get("message").toString().contains("activated")) {
				Dialog dialog = DialogFactory.createResourceListenerDialog(context, R.string.alert_error_title, R.string.login_error_auth, DialogFactory.createNoOpClickListener());
				dialog.show();
			} else {
				//errori di rete o altri
				Dialog dialog;
				//Messaggio personalizzato
				if (intent.getExtras() != null && intent.getExtras().get("message") != null && intent.getExtras().get("message").toString() != null && intent.getExtras().get("message").toString().length() > 0) {
				    dialog = DialogFactory.createResourceListenerDialog(context, R.string.alert_error_title, R.string.splash_dialog_startup_error, DialogFactory.createNoOpClickListener());
				} else {//Messaggio di rete
				    dialog = DialogFactory.createResourceListenerDialog(context, R.string.alert_error_title, R.string.splash_dialog_startup_error_network, DialogFactory.createNoOpClickListener());
				}
				dialog.show();
			}
		}

		private boolean isBadCredentials(Intent intent) {
			// Exact, case-sensitive comparison of the message extra.
			return intent.getExtras() != null
					&& intent.getExtras().get("message") != null
					&& "Bad credentials".equals(intent.getExtras().get("message"));
		}

	}

	private void finishWithSuccess() {
		// Returns an empty intent, since the caller only needs the result code.
		setResult(RESULT_OK, new Intent());
		finish();
	}
}
