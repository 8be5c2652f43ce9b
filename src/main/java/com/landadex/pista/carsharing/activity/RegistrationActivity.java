/*
 * Runs a multi-step sign-up in one screen, swapping fragments in a single container according to
 * the current step object. The bottom button drives the flow: on the email step it checks the
 * email, and a successful check fetches the existing account so its name and surname can be copied
 * before the personal step; the personal step leads to the activation step; on the licence step it
 * submits activation, whose success shows a congratulation dialog that finishes with RESULT_OK.
 * Fragments report validation errors through onFormChanged, which enables or disables the button.
 * Each network task replies through a DialogReceiver subclass built with the title and message for
 * its error case.
 */
package com.landadex.pista.carsharing.activity;

import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AnalyticsUtil;
import com.landadex.pista.carsharing.DialogFactory;
import com.landadex.pista.carsharing.StyledAlertBuilder;
import com.landadex.pista.carsharing.fragments.ItemsLoadedListener;
import com.landadex.pista.carsharing.fragments.RegistrationEmailFragment;
import com.landadex.pista.carsharing.fragments.RegistrationLicenceFragment;
import com.landadex.pista.carsharing.fragments.RegistrationPersonalFragment;
import com.landadex.pista.carsharing.helper.ErrorDisplayable;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.model.Account;
import com.landadex.pista.carsharing.network.DialogReceiver;
import com.landadex.pista.carsharing.task.AttivazioneUtilizzatoreTask;
import com.landadex.pista.carsharing.task.EmailVerificationTask;
import com.landadex.pista.carsharing.task.RetrieveUtilizzatoreTask;
import com.landadex.pista.carsharing.activity.validation.ActivationStep;
import com.landadex.pista.carsharing.activity.validation.EmailStep;
import com.landadex.pista.carsharing.activity.validation.PersonalStep;
import com.landadex.pista.carsharing.activity.validation.StatusProvider;

import java.util.List;

public class RegistrationActivity extends BaseActivity implements ItemsLoadedListener
{
	/**
	 * Takes the Account from the data extra, copies only its name and surname into this.account,
	 * then switches to the personal step and shows that fragment.
	 */
	public class AccountRestoreReceiver extends DialogReceiver
	{

		public AccountRestoreReceiver(int titleResId, int messageResId, DialogInterface.OnClickListener listener)
		{
			super(titleResId, messageResId, listener);
		}

		@Override
		public void handleResponse(Context context, Intent intent)
		{
			Logger.debug("CarSharing", "Riempio il modello coi dati");
			Account account = (Account) intent.getSerializableExtra("data");
			RegistrationActivity.this.copyNameAndSurname(account);
			RegistrationActivity.this.registrationStep = new PersonalStep();
			RegistrationActivity.this.showStepFragment();
		}
	}

	/**
	 * Success of the email check does not change the step by itself; it chains into
	 * retrieveAccount. It is built with the registration_alert_reserved texts for the error case.
	 */
	private class RetrieveAccountReceiver extends DialogReceiver
	{

		public RetrieveAccountReceiver(int titleResId, int messageResId, DialogInterface.OnClickListener listener)
		{
			super(titleResId, messageResId, listener);
		}

		@Override
		public void handleResponse(Context context, Intent intent)
		{
			RegistrationActivity.this.retrieveAccount();
		}
	}

	/**
	 * Success shows the congratulation dialog and records value 1; failure keeps the base error
	 * handling and records value 0, so each outcome is tracked once.
	 */
	private class ActivationReceiver extends DialogReceiver {

		public ActivationReceiver(int titleResId, int messageResId, DialogInterface.OnClickListener listener)
		{
			super(titleResId, messageResId, listener);
		}

		@Override
		public void handleResponse(Context context, Intent intent)
		{
			Logger.debug("CarSharing", "Account attivato");
			RegistrationActivity.this.showCongratulation();
			AnalyticsUtil.getInstance().trackEventWithValue("registration3", "activate", 1);
		}

		@Override
		public void showError(Context context, Intent intent)
		{
			super.showError(context, intent);
			AnalyticsUtil.getInstance().trackEventWithValue("registration3", "activate", 0);
		}
	}

	private RegistrationEmailFragment emailFragment;

	private RegistrationPersonalFragment personalFragment;

	private RegistrationLicenceFragment licenceFragment;

	private Button transitionButton;

	private Account account;

	/**
	 * Both showStepFragment and onTransitionClick branch on this, so it must be updated before
	 * showStepFragment is called.
	 */
	private StatusProvider registrationStep;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The account is created before the fragments because each fragment is built with it.
		this.account = new Account();
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.setContentView(R.layout.activity_registration);

		this.emailFragment = RegistrationEmailFragment.newInstance(this.account);
		this.personalFragment = RegistrationPersonalFragment.newInstance(this.account);
		this.licenceFragment = RegistrationLicenceFragment.newInstance(this.account);

		// Every registration starts on the email step.
		this.registrationStep = new EmailStep();

		this.showStepFragment();

		this.transitionButton = (Button) this.findViewById(R.id.registrationTransitionButton);
		this.transitionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				RegistrationActivity.this.onTransitionClick();
			}
		});
		// The button stays disabled until onFormChanged reports no validation errors.
		this.transitionButton.setEnabled(false);
	}

	// Shows the fragment of the current registration step.
	private void showStepFragment()
	{
		// A step that matches none of the three checks commits an empty transaction, leaving the
		// fragment already in the container.
		FragmentTransaction transaction = this.getFragmentManager().beginTransaction();

		if (this.registrationStep.isEmailStep())
		{
			transaction.replace(R.id.stateRegistrationFragment_ll, this.emailFragment);
		}
		else if (this.registrationStep.isPersonalStep())
		{
			transaction.replace(R.id.stateRegistrationFragment_ll, this.personalFragment);
		}
		else if (this.registrationStep.isLicenceStep())
		{
			transaction.replace(R.id.stateRegistrationFragment_ll, this.licenceFragment);
		}
		// commit schedules the swap instead of running it immediately.
		transaction.commit();
	}

	private void onTransitionClick()
	{
		// Each branch acts only when its fragment's validate returns true; on false the click does
		// nothing here.
		if (this.registrationStep.isEmailStep())
		{
			if (this.emailFragment.validate())
			{
				this.requestEmailVerification(this.account.getEmail());
			}
		}
		else if (this.registrationStep.isPersonalStep())
		{
			if (this.personalFragment.validate())
			{
				this.showActivateState(this.account.getFullName(), this.account.getTelephone());
			}
		}
		else if (this.registrationStep.isLicenceStep())
		{
			if (this.licenceFragment.validate())
			{
				this.submitActivation();
			}
		}
	}

	/**
	 * The message resource is parsed as HTML before display. Closing this dialog is the only call
	 * to finishRegistration in this class.
	 */
	private void showCongratulation()
	{
		StyledAlertBuilder builder = new StyledAlertBuilder(this);
		builder.setMessage(Html.fromHtml(this.getString(R.string.registration_congratulation_message))).setTitle(this.getString(R.string.registration_congratulation_title));
        builder.setPositiveButton(R.string.button_close, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Logger.debug("CarSharing", "OK");
				RegistrationActivity.this.finishRegistration();
			}
		});
        builder.create().show();
	}

	@Override
	protected String getScreenName()
	{
		return "DO_NOT_TRACK_SCREEN";
	}

	protected void finishRegistration()
	{
		this.setResult(RESULT_OK, new Intent());
		this.finish();
	}

	/**
	 * The receiver gets getHelper() as its listener; the task sends this.account and replies
	 * through the pending intent.
	 */
	private void submitActivation()
	{
		ActivationReceiver receiver = new ActivationReceiver(R.string.alert_error_title, R.string.alert_error_text, DialogFactory.createNoOpClickListener());
		receiver.setListener(this.getHelper());

		PendingIntent pendingIntent = receiver.createPendingIntent(this);
		new AttivazioneUtilizzatoreTask(this.account, pendingIntent, this).doExecute();
	}

	/**
	 * After this the button reads "activate" and the next click goes to whichever branch of
	 * onTransitionClick the ActivationStep answers to.
	 */
	private void showActivateState(String name, String phone)
	{
		// The step must change before showStepFragment, which picks the fragment from it.
		this.registrationStep = new ActivationStep();
		this.showStepFragment();
		this.transitionButton.setText(R.string.registration_button_activate);
	}

	private void requestEmailVerification(String email)
	{
		RetrieveAccountReceiver receiver = new RetrieveAccountReceiver(R.string.registration_alert_reserved_title, R.string.registration_alert_reserved_message, DialogFactory.createNoOpClickListener());
		receiver.setListener(this.getHelper());
		PendingIntent pendingIntent = receiver.createPendingIntent(this);
		new EmailVerificationTask(email, pendingIntent, this).doExecute();
	}

	private void retrieveAccount()
	{
		AccountRestoreReceiver receiver = new AccountRestoreReceiver(R.string.alert_error_title, R.string.alert_error_text, DialogFactory.createNoOpClickListener());
		receiver.setListener(this.helper);

		PendingIntent pendingIntent = receiver.createPendingIntent(this);
		// Fetches by the email already held in this.account, the one just verified.
		new RetrieveUtilizzatoreTask(this.account.getEmail(), pendingIntent, this).doExecute();
	}

	/**
	 * Only name and surname are copied; every other field of this.account, including the entered
	 * email, stays as it was.
	 */
	private void copyNameAndSurname(Account fromObject)
	{
		this.account.setName(fromObject.getName());
		this.account.setSurname(fromObject.getSurname());
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Re-applies the current step's fragment on each resume, so returning to the screen shows
		// the step that was active when it was left.
		this.showStepFragment();
	}

    @Override
    public void onFormChanged(List<ErrorDisplayable> result)
    {
		// A null list and an empty list both mean no errors and enable the button; one or more
		// entries disable it. Example: a list with one error disables it until a later call passes
		// an empty or null list.
		if (result == null)
		{
			this.transitionButton.setEnabled(true);
		}
		else if (result.size() == 0)
		{
			this.transitionButton.setEnabled(true);
		}
		else
		{
			this.transitionButton.setEnabled(false);
		}
    }
}
