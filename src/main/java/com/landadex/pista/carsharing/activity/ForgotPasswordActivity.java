/*
 * Sends a password-reset request for the typed email. sendResetRequest runs ForgotPasswordTask
 * with a pending intent bound to ResetResultHandler. On success, that handler shows a confirmation
 * dialog whose button returns to SplashActivity. Failure shows the handler's dialog built from the
 * failure strings. Cancel goes to SplashActivity, while Back goes to LoginActivity.
 */
package com.landadex.pista.carsharing.activity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.DialogFactory;
import com.landadex.pista.carsharing.network.DialogReceiver;
import com.landadex.pista.carsharing.task.ForgotPasswordTask;

public class ForgotPasswordActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
    {
		// Must come before setContentView, because Android refuses window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        
        Button send = (Button)findViewById(R.id.buttonSend);
        send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendResetRequest();
			}
		});
        
        Button cancel = (Button)findViewById(R.id.buttonCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancelButtonClick();
			}
		});
    }

	
	@Override
	protected String getScreenName() {
		return "DO_NOT_TRACK_SCREEN";
	}
	
	/**
	 * Cancel leads to SplashActivity, while Back below leads to LoginActivity. In both cases this
	 * screen is finished first.
	 */
	private void onCancelButtonClick() {
		finish();
	    startActivity(new Intent(this, SplashActivity.class));
	}
	
	@Override
	public void onBackPressed() {
		finish();
	    startActivity(new Intent(this, LoginActivity.class));
	}
	
	private void sendResetRequest() {
		EditText email = (EditText) findViewById(R.id.email);
		// The text is sent exactly as typed, with no format or empty check in this class.
		String emailStr = email.getText().toString();
		// These title and text ids set the failure dialog. The no-op listener leaves the user on
		// this screen to retry.
		ResetResultHandler resetHandler = new ResetResultHandler(R.string.forgot_password_failure_title, R.string.forgot_password_failure_text, DialogFactory.createNoOpClickListener());
		resetHandler.setListener(getHelper());
		PendingIntent resetResultIntent = resetHandler.createPendingIntent(this);
		new ForgotPasswordTask(emailStr, resetResultIntent, this).doExecute();
	}
	
	private class ResetResultHandler extends DialogReceiver {
		public ResetResultHandler(int titleId, int errorTextId, DialogInterface.OnClickListener listener) {
			super(titleId, errorTextId, listener);
		}

		@Override
		public void handleResponse(Context context, Intent intent) {
			// Uses the context passed to the receiver. The button finishes this screen and goes to
			// SplashActivity, the same as cancel.
			DialogFactory.createResourceListenerDialog(context, R.string.forgot_password_success_title, R.string.forgot_password_success_text, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
					onCancelButtonClick();
				}
			}).show();
		}
		
	}
}
