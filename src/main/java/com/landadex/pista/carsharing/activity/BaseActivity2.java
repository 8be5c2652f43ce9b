/*
 * Runs the startup steps for subclasses, which call fetchState after onCreate. Each network step
 * hands the service a PendingIntent from a DialogReceiver. On success, that receiver stores the
 * reply in the shared AppStateManager and starts the next step. On failure, it shows the startup
 * error, whose button opens LoginActivity. Once the context is saved, the login flow picks the
 * password change (request 53), the save-credentials dialog, the quick tour (request 23) or
 * DrawerActivity, and onActivityResult resumes the flow when those screens return.
 */
package com.landadex.pista.carsharing.activity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Window;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AnalyticsUtil;
import com.landadex.pista.carsharing.AppStateManager;
import com.landadex.pista.carsharing.LoadingDialogHelper;
import com.landadex.pista.carsharing.StyledAlertBuilder;
import com.landadex.pista.carsharing.gcm.GcmRegistrar;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.model.ContextApp;
import com.landadex.pista.carsharing.network.DialogReceiver;
import com.landadex.pista.carsharing.network.SettingsService;
import com.landadex.pista.carsharing.task.ContextTask;

import java.util.Map;

/**
 * Base for startup screens. The chain runs a state fetch, then a settings fetch, then a context
 * fetch, then the login flow. Each step is started from the previous receiver's handleResponse.
 */
public abstract class BaseActivity2 extends android.support.v4.app.FragmentActivity {

	/**
	 * Kept as a field so that onBackPressed can unregister the state step's receiver.
	 */
	private RegistrationReceiver stateReceiver;
	private SettingsService settingsService;
	/**
	 * Created by the first fetch and reused afterwards; each receiver gets it as its listener, and
	 * onPause hides its dialog.
	 */
	private LoadingDialogHelper loadingHelper;
	/**
	 * Holds the receiver for the settings step, even though its type is ContextReceiver.
	 */
	private ContextReceiver settingsReceiver;
	/**
	 * Set in onCreate; checkLoginFlow and the credential steps read it, so they too need onCreate
	 * to have run.
	 */
	protected AppStateManager appState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		// The fetch methods need both singletons, so fetchState and fetchSettings only
		// work after onCreate.
		settingsService = SettingsService.getInstance(this);
		appState=AppStateManager.getInstance(getApplicationContext());
	}

    @Override
    protected void onPause() {
        super.onPause();
        // loadingHelper exists only once a fetch has started. Hiding it here keeps the loading
        // dialog from outliving the visible activity.
        if ( loadingHelper != null ) {
            loadingHelper.hideDialog();
        }
    }

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// This stays null until fetchState runs, so a back press before that skips
		// unregistering.
		if (stateReceiver != null) 
			stateReceiver.unregister(this);
        super.onBackPressed();
	}
	
	/**
	 * The promo flag marks a pending GCM registration: when it is set, registration runs and the
	 * flag is cleared, so later state replies skip this until the flag is set again.
	 */
	private void registerPendingGcm() {
		AppStateManager appState=AppStateManager.getInstance(this);
		if (appState.isShowPromo()) {
			GcmRegistrar gr = GcmRegistrar.getInstance(getApplicationContext());
			gr.register();
			AppStateManager.getInstance(this).setShowPromo(false);
		}
	}

	protected void fetchState() {
    	if (loadingHelper==null)
    		loadingHelper = new LoadingDialogHelper(this);
    	stateReceiver = new RegistrationReceiver(R.string.alert_error_title, R.string.splash_dialog_startup_error,
    			new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// apro la login activity
						openLogin();
					}
				});
    	// The tutorial flag is set on every state fetch, before any reply arrives, whether or not
    	// the fetch succeeds.
    	AppStateManager.getInstance(this).setShowTutorial(true);
    	stateReceiver.setListener(loadingHelper);
    	PendingIntent resultReceiver = stateReceiver.createPendingIntent(this);
    	settingsService.fetchState(resultReceiver);
    }
    
    /**
     * Normally reached from RegistrationReceiver, where loadingHelper already exists; the null
     * check covers a direct call from a subclass.
     */
    protected void fetchSettings() {
    	if (loadingHelper==null)
    		loadingHelper = new LoadingDialogHelper(this);
    	settingsReceiver = new ContextReceiver(R.string.alert_error_title, R.string.splash_dialog_startup_error,
    			new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openLogin();
					}
				});
    	settingsReceiver.setListener(loadingHelper);
    	PendingIntent resultReceiver = settingsReceiver.createPendingIntent(this);
    	settingsService.fetchSettings(resultReceiver);
    }

    /**
     * Request code 50 is not handled in onActivityResult, so coming back from the login screen
     * does not resume this flow.
     */
    private void openLogin() {
    	Intent intent = new Intent(this, LoginActivity.class);
		startActivityForResult(intent, 50);
    }
	
	/**
	 * When the password has not been modified, the flow stops here and resumes from
	 * onActivityResult with request 53. The access token is cleared only on the other branch,
	 * because that return path calls checkCredentialSave directly.
	 */
	public void checkLoginFlow() {
		if (!appState.isPasswordModified()) {
			openPasswordChange();
			return;
		} 
		AppStateManager.getInstance(this).setAccessToken(null);
		checkCredentialSave();
	}
	
	/**
	 * finish removes this startup screen, so going back from the drawer does not land on it again.
	 */
	private void openDrawer() {
		startActivity(createDrawerIntent());
		finish();
	}
	
	/**
	 * When the tour repeats, the drawer opens only after the tour returns with request 23,
	 * whatever its result code.
	 */
	public void checkQuickTour() {
		if (appState.isRepeatTour()) {
			AnalyticsUtil.getInstance().trackEventWithoutValue("T1", "start");
			Intent quickTourIntent = new Intent(this, QuickTourActivity.class);			
			quickTourIntent.putExtra("started_on_login", true);
			startActivityForResult(quickTourIntent, 23);
			
			return;
		} else {
			openDrawer();
		}
	}
	
	/**
	 * Public and non-final, so a subclass can override it to point the final step at another
	 * activity.
	 */
	public Intent createDrawerIntent() {
		return new Intent(getApplicationContext(), DrawerActivity.class);
	}
	
	private void openPasswordChange() {
		startActivityForResult(new Intent(this, PasswordChangeActivity.class), 53);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Request 53 continues only when the password screen returned an Intent; with null data
		// the flow stays on this screen.
		if ((requestCode==53) && (data!=null)) {
			Logger.debug("CarSharing", "Far partire la logica di credenziali");
			checkCredentialSave();
		} else if (requestCode==23) {
			Logger.debug("CarSharing", "Faccio partire start next activity");
			openDrawer();
		}
	}

	/**
	 * Both dialog buttons end in checkQuickTour. Because "no thanks" stores false, the dialog
	 * appears again on the next start.
	 */
	private void checkCredentialSave() {
		if (!appState.isSaveCredentials()) {
			// devo mostrare l'alert dialog per salvare le credenziali.
			Logger.debug("CarSharing", "Devo mostrare alert per salvataggio credenziali");
			showSaveCredentialsDialog();
		} else {
			checkQuickTour();
		}
	}
	
	protected void showSaveCredentialsDialog() {

		StyledAlertBuilder stb = new StyledAlertBuilder(this);
		// Reads the ContextApp saved by StartupReceiver, so this dialog needs the context step to
		// have finished.
		String appName = AppStateManager.getInstance(this).loadContextApp().getAppName();
		// The text is built as "<message> <appName>." and then passed through Html.fromHtml, so
		// markup in either part is rendered.
		CharSequence message = Html.fromHtml(getString(R.string.save_credentials_message) + " " +appName+".");
		stb.setMessage(message).setTitle(
				getString(R.string.save_credentials_title));

		stb.setPositiveButton(R.string.save_credentials_title_yes_please,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Logger.debug("CarSharing", "Salva le credenziali");
						appState.setSaveCredentials(true);
	
						checkQuickTour();
						
						// The event value records the choice: 1 here for yes, 0 in the negative
						// button for no.
						AnalyticsUtil.getInstance().trackEventWithValue("L2", "L3", 1);
					}

				});
		stb.setNegativeButton(R.string.save_credentials_title_no_thanks,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Logger.debug("CarSharing", "Non salvare le credenziali");
						appState.setSaveCredentials(false);
						checkQuickTour();
						
						AnalyticsUtil.getInstance().trackEventWithValue("L2", "L3", 0);
					}

				});
		
		stb.create().show();
	}
	
	private class RegistrationReceiver extends DialogReceiver {

        public RegistrationReceiver(int title, int message, DialogInterface.OnClickListener onClickListener) {
            super(title, message, onClickListener);
        }

        @Override
        public void handleResponse(Context context, Intent intent) {
        	// Runs before the reply is applied, so it sees the promo flag as it was before this
        	// response.
        	registerPendingGcm();
        	// The state reply carries a serializable map under "data", which appState.update
        	// stores.
        	Map<String, Object> data = (Map<String, Object>) intent.getExtras().getSerializable( "data" );
            appState.update(data);
            // The settings fetch starts only after the state data is stored.
            fetchSettings();
        }
    }
	/**
	 * Handles the settings reply, which has the same "data" map shape as the state reply, and then
	 * starts the context step.
	 */
	private class ContextReceiver extends DialogReceiver {

        public ContextReceiver(int title, int message, DialogInterface.OnClickListener onClickListener) {
            super(title, message, onClickListener);
        }

		@Override
		public void handleResponse(Context context, Intent intent) {
			 Map<String, Object> data = (Map<String, Object>) intent.getExtras().getSerializable( "data" );
			 appState.update(data);
			 fetchContext();
		}
    }
	//chiedo il context
    
    private void fetchContext() {
    	// Built with the same error title, message and login button as the other steps.
    	StartupReceiver startReceiver = new StartupReceiver();
     	// loadingHelper is already set here, because fetchContext is reached only through receivers
     	// created in fetchState or fetchSettings, and both set it first.
     	startReceiver.setListener(loadingHelper);
    	PendingIntent resultReceiver = startReceiver.createPendingIntent(this);
    	
    	new ContextTask(resultReceiver, this).doExecute();
    }
    
    private class StartupReceiver extends DialogReceiver {

        public StartupReceiver() {
            // Like the other steps, a failure shows the startup error, whose button opens the login.
            super(R.string.alert_error_title, R.string.splash_dialog_startup_error,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openLogin();
                        }
                    });
        }

        @Override
        public void handleResponse(Context context, Intent intent) {
        	Logger.error("onDone", "Salvataggio context nello StatoApplicazione");
        	// Unlike the earlier steps, this payload is a ContextApp itself and not a map.
        	ContextApp ctx = (ContextApp) intent.getSerializableExtra("data");
        	appState.saveContextApp(ctx);
        	// Ends the network part of startup; everything after this runs through dialogs and
        	// activity results.
        	checkLoginFlow();
        }
        
        @Override
        public void showError(Context context, Intent intent) {
        	Logger.error("FAILL", "ho failll startup");
        	super.showError(context, intent);
        }
        
        @Override
        public void notifyListener() {
            // niente da fare
        }
    }

}
