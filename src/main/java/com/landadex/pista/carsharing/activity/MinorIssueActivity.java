/*
 * Collects a minor issue report for the current rental and sends it. Two tappable rows toggle the
 * dirty-seats and fined-vehicle flags on a MinorIssue built from the session's rental id. The send
 * button first copies the trimmed comment and the car body damages from the embedded fragment into
 * that issue, then validates it. A valid issue goes to MinorIssueService with a PendingIntent made
 * by a SendResultAlert, whose second dialog listener sends the same issue again. Cancel and Up
 * only finish the screen.
 */
package com.landadex.pista.carsharing.activity;

import android.app.ActionBar;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AnalyticsUtil;
import com.landadex.pista.carsharing.AppStateManager;
import com.landadex.pista.carsharing.DialogFactory;
import com.landadex.pista.carsharing.LoadingDialogHelper;
import com.landadex.pista.carsharing.fragments.ProblemiCarrozzeriaFragment;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.model.MinorIssue;
import com.landadex.pista.carsharing.network.MinorIssueService;
import com.landadex.pista.carsharing.network.TwoButtonDialogReceiver;

public class MinorIssueActivity extends BaseActivity {
    private AppStateManager sessionManager;
    /**
     * Built once in onCreate. The checkbox listeners and saveComment write into this object, so a
     * resend after an error sends the same issue.
     */
    private MinorIssue minorIssue;

    private MinorIssueService issueSender;
    private LoadingDialogHelper loadingDialog;

    /**
     * Boxed flags toggled with the ! operator. They start false, so the first tap sets the issue
     * flag to true, and the image shown follows the same value.
     */
    private Boolean dirtySeatsChecked = false;
    private Boolean finedVehicleChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_minor_issue);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        sessionManager = AppStateManager.getInstance(getApplicationContext());
        // The rental id is read once, when the screen is created, and the issue keeps it for every
        // send.
        minorIssue = new MinorIssue(sessionManager.getRentalId());
        issueSender = MinorIssueService.getInstance(this);

        // Dirty seats checkbox
        LinearLayout dirtySeatsText = (LinearLayout)findViewById(R.id.checkBoxDrinkLayout);
        dirtySeatsText.setEnabled(true);
        dirtySeatsText.setClickable(true);
        // Both drawables are loaded once and shared by the two checkbox listeners below.
        final Drawable checkOnImage = getResources().getDrawable(R.drawable.expodrive_btn_check_on_holo_light);
        final Drawable checkOffImage = getResources().getDrawable(R.drawable.expodrive_btn_check_off_holo_light);
        dirtySeatsText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The flag and the issue are updated together, so the image and the value sent
                // always agree. For example, two taps give false again.
                dirtySeatsChecked = !dirtySeatsChecked;
                minorIssue.setDirtySeats(dirtySeatsChecked);

                ImageView img = (ImageView)MinorIssueActivity.this.findViewById(R.id.checkBoxDrinkImage);
                if(dirtySeatsChecked)
                    img.setImageDrawable(checkOnImage);
                else
                    img.setImageDrawable(checkOffImage);
            }
        });

        // Fined vehicle checkbox
        LinearLayout finedVehicleText = (LinearLayout)findViewById(R.id.checkBoxFineLayout);
        finedVehicleText.setEnabled(true);
        finedVehicleText.setClickable(true);
        finedVehicleText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Same toggle as the dirty-seats row, working on its own flag and image.
                finedVehicleChecked = !finedVehicleChecked;
                minorIssue.setFinedVehicle(finedVehicleChecked);

                ImageView img = (ImageView)MinorIssueActivity.this.findViewById(R.id.checkBoxFineImage);
                if(finedVehicleChecked)
                    img.setImageDrawable(checkOnImage);
                else
                    img.setImageDrawable(checkOffImage);
            }
        });

        // Handed to every SendResultAlert created in sendIssue.
        loadingDialog = getHelper();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected String getScreenName() {
        return "minorIssue";
    }

    public void onCancelButtonClick(View view) {
        AnalyticsUtil.getInstance().trackEventWithoutValue("R1", "cancel");
        finish();
    }

    public void onSendButtonClick(View view) {
        // The send event is tracked before validation, so it is recorded even when the toast below
        // rejects the issue.
        AnalyticsUtil.getInstance().trackEventWithValue("R1", "send", AnalyticsUtil.getAccountLevel(sessionManager));
        // Must run before isValid, because the comment and the body damages reach the issue only
        // here.
        saveComment();
        if (minorIssue.isValid()) {
            sendIssue();
        } else {
            Toast.makeText(this, getString(R.string.minor_issue_empty), Toast.LENGTH_LONG).show();
        }
    }

    private void saveComment() {
        EditText commentEditText = (EditText) findViewById(R.id.minor_issue_comments);

        // Trimmed, so a comment made only of spaces becomes empty.
        minorIssue.setComment(commentEditText.getText().toString().trim());
        // Expects the fragment to be in this layout under this id. Its current damage list
        // replaces whatever the issue held from an earlier send.
        ProblemiCarrozzeriaFragment carrozzeria =(ProblemiCarrozzeriaFragment) getSupportFragmentManager().findFragmentById(R.id.minor_issue_problemiCarrozzeria);
        minorIssue.setCarBodyIssues(carrozzeria.getDamages());
    }

    private void sendIssue() {
        // The second listener calls sendIssue again, which builds a fresh alert and PendingIntent
        // for the same issue object.
        SendResultAlert alert = new SendResultAlert(
                R.string.alert_error_title,
                R.string.alert_error_text,
                DialogFactory.createNoOpClickListener(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendIssue();
                    }
                });
        alert.setListener(loadingDialog);
        // The callback passed to reportIssue. SendResultAlert's overrides below decide what
        // happens with the result.
        PendingIntent callback = alert.createPendingIntent(this);
        issueSender.reportIssue(minorIssue, callback);
    }

    /**
     * Receiver for the send result, bound to this activity. Both outcomes finish the screen, and
     * only success shows the sent toast.
     */
    private class SendResultAlert extends TwoButtonDialogReceiver {

        public SendResultAlert(int title, int text, DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
            super(title, text, positive, negative);
        }

        @Override
        public void handleResponse(Context context, Intent intent) {
            finish();
            Toast.makeText(MinorIssueActivity.this, getString(R.string.minor_issue_sent), Toast.LENGTH_LONG).show();
        }

        @Override
        public void showError(Context context, Intent intent) {
            // Failure only logs and closes the screen. This override does not call the base
            // class's showError.
            Logger.debug("Minos Issue", "Fail");
            finish();
        }

        @Override
        protected boolean isRestartEnabled() {
            return false;
        }
    }
}
