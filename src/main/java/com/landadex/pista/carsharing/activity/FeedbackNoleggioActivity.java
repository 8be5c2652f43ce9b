/*
 * Collects a post-rental rating and then sends the user on to the main drawer screen. The user
 * rates either with five total-star images or with five rating bars, and the two inputs clear each
 * other. The continue button posts the feedback and, once the response arrives, shows the summary.
 * The cancel button and Back go to the summary directly. From the summary, the activity fetches
 * the app state through SettingsService, and StartupErrorHandler then restarts the task on
 * DrawerActivity whether that fetch succeeds or fails.
 */
package com.landadex.pista.carsharing.activity;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AnalyticsUtil;
import com.landadex.pista.carsharing.DialogFactory;
import com.landadex.pista.carsharing.Feedback;
import com.landadex.pista.carsharing.FeedbackFactory;
import com.landadex.pista.carsharing.LoadingDialogHelper;
import com.landadex.pista.carsharing.RentalSummary;
import com.landadex.pista.carsharing.AppStateManager;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.network.DialogReceiver;
import com.landadex.pista.carsharing.network.FeedbackService;
import com.landadex.pista.carsharing.network.SettingsService;
import com.landadex.pista.carsharing.network.TwoButtonDialogReceiver;

import java.util.Map;

/**
 * Feedback screen for a rental. The user gives either a 1–5 total star rating or per-aspect rating
 * bars. Sending or skipping both end in a state fetch that restarts the task on DrawerActivity.
 * It needs the extras "riepilogo" (a RentalSummary) and "idNoleggioRec".
 */
public class FeedbackNoleggioActivity extends BaseActivity {

	private static final String LOG = "CarSharing";

	/**
	 * The five total-star images. Every star tap and every rating-bar touch repaints all of them
	 * together.
	 */
	private ImageView totalStar1;
	private ImageView totalStar2;
	private ImageView totalStar3;
	private ImageView totalStar4;
	private ImageView totalStar5;

	/**
	 * True only after a total star has been tapped and no rating bar has been touched since.
	 * sendFeedback uses it to choose between selectedRating and 0.
	 */
	private boolean ratingsReset;
	/**
	 * The last tapped star count, from 1 to 5, or 0 before any tap. A later bar touch leaves it
	 * unchanged, but sendFeedback then ignores it.
	 */
	private int selectedRating;
	private AppStateManager appState;
	private FeedbackService feedbackService;
	private LoadingDialogHelper loaderHelper;
	/**
	 * Replaced with a new handler each time refreshStateAndOpenDrawer runs.
	 */
	private StartupErrorHandler stateReceiver;
	private SettingsService settingsService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because Android refuses window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback_noleggio);
		ratingsReset = false;
		appState = AppStateManager.getInstance(getApplicationContext());
		((Button) findViewById(R.id.feedback_continue_button)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AnalyticsUtil.getInstance().trackEventWithoutValue("D", "send");
				sendFeedback();
			}
		});
		((Button) findViewById(R.id.feedback_cancel_button)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AnalyticsUtil.getInstance().trackEventWithoutValue("D", "no");
				showSummary();
			}
		});

		// total star handling
		totalStar1 = (ImageView)findViewById(R.id.total_star_1);
		totalStar2 = (ImageView)findViewById(R.id.total_star_2);
		totalStar3 = (ImageView)findViewById(R.id.total_star_3);
		totalStar4 = (ImageView)findViewById(R.id.total_star_4);
		totalStar5 = (ImageView)findViewById(R.id.total_star_5);
		
		// Tapping star N fills stars 1 to N, empties the rest and stores N. For example, star 3
		// fills three stars, empties two and sets selectedRating to 3; resetRatingBars then zeroes
		// the bars and sets ratingsReset, so a send now uses 3.
		totalStar1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				 totalStar1.setImageResource(R.drawable.ic_screen_starfilled);
			     totalStar2.setImageResource(R.drawable.ic_screen_starempty);
			     totalStar3.setImageResource(R.drawable.ic_screen_starempty);
			     totalStar4.setImageResource(R.drawable.ic_screen_starempty);
			     totalStar5.setImageResource(R.drawable.ic_screen_starempty);
			     selectedRating = 1;
				 resetRatingBars();
			}
		});
		totalStar2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				 totalStar1.setImageResource(R.drawable.ic_screen_starfilled);
			     totalStar2.setImageResource(R.drawable.ic_screen_starfilled);
			     totalStar3.setImageResource(R.drawable.ic_screen_starempty);
			     totalStar4.setImageResource(R.drawable.ic_screen_starempty);
			     totalStar5.setImageResource(R.drawable.ic_screen_starempty);
			     selectedRating = 2;
				 resetRatingBars();
			}
		});
		totalStar3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				 totalStar1.setImageResource(R.drawable.ic_screen_starfilled);
			     totalStar2.setImageResource(R.drawable.ic_screen_starfilled);
			     totalStar3.setImageResource(R.drawable.ic_screen_starfilled);
			     totalStar4.setImageResource(R.drawable.ic_screen_starempty);
			     totalStar5.setImageResource(R.drawable.ic_screen_starempty);
			     selectedRating = 3;
				 resetRatingBars();
			}
		});
		totalStar4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				 totalStar1.setImageResource(R.drawable.ic_screen_starfilled);
			     totalStar2.setImageResource(R.drawable.ic_screen_starfilled);
			     totalStar3.setImageResource(R.drawable.ic_screen_starfilled);
			     totalStar4.setImageResource(R.drawable.ic_screen_starfilled);
			     totalStar5.setImageResource(R.drawable.ic_screen_starempty);
			     selectedRating = 4;
				 resetRatingBars();
			}
		});
		totalStar5.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				 totalStar1.setImageResource(R.drawable.ic_screen_starfilled);
			     totalStar2.setImageResource(R.drawable.ic_screen_starfilled);
			     totalStar3.setImageResource(R.drawable.ic_screen_starfilled);
			     totalStar4.setImageResource(R.drawable.ic_screen_starfilled);
			     totalStar5.setImageResource(R.drawable.ic_screen_starfilled);
			     selectedRating = 5;
				 resetRatingBars();
			}
		});

		// The bar listeners repaint the star fields, which are assigned above, before any touch
		// can arrive.
		setupRatingBarListeners();

		// These are read only from the button handlers, which cannot run until onCreate returns,
		// so setting them last is enough.
		feedbackService = FeedbackService.getInstance(this);
		loaderHelper = getHelper();
	}

	/**
	 * All five bars get the same touch listener: any touch empties every star and clears
	 * ratingsReset, so a later send passes 0 instead of the star count. Returning false leaves the
	 * event to the RatingBar, so the drag still changes the bar's value.
	 */
	private void setupRatingBarListeners() {
		// Aggiungi ascoltatori di tocco per ciascuna barra di valutazione 
		((RatingBar) findViewById(R.id.rating_bar_easy_of_use)).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				 totalStar1.setImageResource(R.drawable.ic_screen_starempty);
			     totalStar2.setImageResource(R.drawable.ic_screen_starempty);
			     totalStar3.setImageResource(R.drawable.ic_screen_starempty);
			     totalStar4.setImageResource(R.drawable.ic_screen_starempty);
			     totalStar5.setImageResource(R.drawable.ic_screen_starempty);
				ratingsReset = false;
				return false;
			}
		});
		((RatingBar) findViewById(R.id.rating_bar_car_cleanliness)).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				 totalStar1.setImageResource(R.drawable.ic_screen_starempty);
			     totalStar2.setImageResource(R.drawable.ic_screen_starempty);
			     totalStar3.setImageResource(R.drawable.ic_screen_starempty);
			     totalStar4.setImageResource(R.drawable.ic_screen_starempty);
			     totalStar5.setImageResource(R.drawable.ic_screen_starempty);
				ratingsReset = false;
				return false;
			}
		});
		((RatingBar) findViewById(R.id.rating_bar_car_availability)).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				 totalStar1.setImageResource(R.drawable.ic_screen_starempty);
			     totalStar2.setImageResource(R.drawable.ic_screen_starempty);
			     totalStar3.setImageResource(R.drawable.ic_screen_starempty);
			     totalStar4.setImageResource(R.drawable.ic_screen_starempty);
			     totalStar5.setImageResource(R.drawable.ic_screen_starempty);
				ratingsReset = false;
				return false;
			}
		});
		((RatingBar) findViewById(R.id.rating_bar_car_findability)).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				 totalStar1.setImageResource(R.drawable.ic_screen_starempty);
			     totalStar2.setImageResource(R.drawable.ic_screen_starempty);
			     totalStar3.setImageResource(R.drawable.ic_screen_starempty);
			     totalStar4.setImageResource(R.drawable.ic_screen_starempty);
			     totalStar5.setImageResource(R.drawable.ic_screen_starempty);
				ratingsReset = false;
				return false;
			}
		});
		((RatingBar) findViewById(R.id.rating_bar_overall_satisfaction)).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				 totalStar1.setImageResource(R.drawable.ic_screen_starempty);
			     totalStar2.setImageResource(R.drawable.ic_screen_starempty);
			     totalStar3.setImageResource(R.drawable.ic_screen_starempty);
			     totalStar4.setImageResource(R.drawable.ic_screen_starempty);
			     totalStar5.setImageResource(R.drawable.ic_screen_starempty);
				ratingsReset = false;
				return false;
			}
		});
	}

	/**
	 * Zeroes all five bars and marks the star rating as the one to send. setProgress is not a
	 * touch event, so the bar listeners do not fire and clear the flag again.
	 */
	private void resetRatingBars() {
		((RatingBar) findViewById(R.id.rating_bar_easy_of_use)).setProgress(0);
		((RatingBar) findViewById(R.id.rating_bar_car_cleanliness)).setProgress(0);
		((RatingBar) findViewById(R.id.rating_bar_car_availability)).setProgress(0);
		((RatingBar) findViewById(R.id.rating_bar_car_findability)).setProgress(0);
		((RatingBar) findViewById(R.id.rating_bar_overall_satisfaction)).setProgress(0);
		ratingsReset = true;
	}

	@Override
	protected String getScreenName() {
		return "feedback";
	}
	
	/**
	 * Runs on skip (cancel button, Back) and after the feedback send succeeds. With no extras or
	 * no summary, it goes straight to the state fetch without a dialog. Otherwise the summary
	 * dialog's button and Back both lead to that same fetch.
	 */
	protected void showSummary() {
		// ora posso andare al summary
		Intent passedIntent = getIntent();
		if (passedIntent == null || passedIntent.getExtras() == null) {
			leave();
			return;
		}
		RentalSummary summary = (RentalSummary) passedIntent.getExtras().get("riepilogo");
		if (summary == null) {
			leave();
			return;
		}
		AlertDialog summaryDialog = DialogFactory.createTitleMessageDialog(this, R.string.riepilogo_title, summary.formatSummary(FeedbackNoleggioActivity.this), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
          leave();
      }
  });
  // Back on the dialog dismisses it and leaves, and returns true so the key is consumed. Any other
  // key returns false and keeps its default handling.
  summaryDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
          boolean rv = false;
          if (keyCode == KeyEvent.KEYCODE_BACK) {
              dialog.dismiss();
              leave();
              rv = true;
          }
          return rv;
      }
  });
  summaryDialog.show();
	}

	protected void sendFeedback() {
		Feedback feedback;
		// Example: tap star 4, then send, and createFeedback gets 4. Tap star 4, then touch a bar,
		// then send, and it gets 0 while selectedRating still holds 4.
		if (ratingsReset) {
			feedback = FeedbackFactory.createFeedback(this, selectedRating);
		} else {
			feedback = FeedbackFactory.createFeedback(this, 0);
		}
		Intent passedIntent = getIntent();
		// getLong gives 0 when the key is absent, but getExtras() must not be null here. Unlike
		// showSummary, this method does not check for it.
		Long idNoleggioRec = passedIntent.getExtras().getLong("idNoleggioRec");
		feedback.setRentalId(idNoleggioRec);
		postFeedback(feedback);
		// Runs right after sendFeedback returns, not from the result handler, so clearing the
		// recovery id does not depend on the send's outcome.
		appState.setRecoveryRentalId(null);
	}

	private void postFeedback(Feedback feedback) {
		// The second listener reposts the same Feedback, and each retry builds a fresh handler and
		// pending intent. The first listener does nothing. A successful response reaches
		// handleResponse, which moves on to showSummary.
		NextActivityHandler receiver = new NextActivityHandler(R.string.alert_error_title, R.string.alert_error_text, DialogFactory.createNoOpClickListener(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				postFeedback(feedback);
			}
		});
		// The loader helper is handed to the receiver together with the pending intent below.
		receiver.setListener(loaderHelper);
		PendingIntent feedbackResultIntent = receiver.createPendingIntent(this);
		feedbackService.sendFeedback(feedback, feedbackResultIntent);
	}

	@Override
	public void onBackPressed() {
		// There is no super call, so Back never closes this screen directly. Like the cancel
		// button, it goes through the summary and then the state fetch.
		Logger.debug(LOG, "Hai saltato il feedback!");
		showSummary();
	}

	private void leave() {
		refreshStateAndOpenDrawer();
	}

	/**
	 * Success stores the state and opens DrawerActivity with START_VIEW 9. Failure (showError)
	 * still opens DrawerActivity, with START_VIEW 0. Both clear the task, so no earlier screen
	 * stays behind.
	 */
	private void refreshStateAndOpenDrawer() {
		// Both services and the receiver are kept in fields, and a repeat call overwrites them.
		settingsService = SettingsService.getInstance(this);
		stateReceiver = new StartupErrorHandler(R.string.alert_error_title, R.string.splash_dialog_startup_error, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		// The result comes back through this pending intent to handleResponse on success or
		// showError on failure.
		settingsService.fetchState(stateReceiver.createPendingIntent(this));
	}

	private class NextActivityHandler extends TwoButtonDialogReceiver {

		public NextActivityHandler(int titleId, int errorTextId, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
			super(titleId, errorTextId, okListener, cancelListener);
		}

		@Override
		public void handleResponse(Context context, Intent intent) {
			Logger.debug(LOG, "Passo la palla alla prossima activity");
			showSummary();
		}

		@Override
		protected boolean isRestartEnabled() {
			return false;
		}
	}

	private class StartupErrorHandler extends DialogReceiver {
		public StartupErrorHandler(int titleId, int errorTextId, DialogInterface.OnClickListener listener) {
			super(titleId, errorTextId, listener);
		}

		@Override
		public void showError(Context context, Intent intent) {
			// Without the state the drawer still opens
			Intent restartActivity = new Intent(FeedbackNoleggioActivity.this, DrawerActivity.class);
			restartActivity.putExtra("START_VIEW", 0);
			restartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(restartActivity);
			unregister(context);
			finish();
		}

		@Override
		public void handleResponse(Context context, Intent intent) {
			// The state arrives as a serializable Map under "data" and is stored in appState
			// before DrawerActivity is started.
			Bundle data = intent.getExtras();
			@SuppressWarnings("unchecked")
			Map<String, Object> state = (Map<String, Object>)data.getSerializable("data");
			appState.update(state);
			// Move on to the riepilogo noleggio
			Intent nextActivity = new Intent(FeedbackNoleggioActivity.this, DrawerActivity.class);
			nextActivity.putExtra("START_VIEW", 9);
			nextActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(nextActivity);
			unregister(context);
			finish();
		}

	}
}
