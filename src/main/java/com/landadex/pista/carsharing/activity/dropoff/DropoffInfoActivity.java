/*
 * Shows a pre-drop-off checklist with two radio groups, for keys in the drawer and for belongings,
 * and lets the user go on to the QR-code scan only when both have their "yes" button checked. The
 * lat, lon and accuracy extras from the starting intent are copied unchanged into the intent for
 * DropoffQrCodeActivity. The three warning toasts are held in fields, so a change to either radio
 * group, a back press, cancel or a permitted continue can dismiss any still showing. Continue and
 * cancel take a View, the form Android requires for handlers named in a layout's onClick
 * attribute.
 */
package com.landadex.pista.carsharing.activity.dropoff;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AnalyticsUtil;
import com.landadex.pista.carsharing.CallCenterHelper;
import com.landadex.pista.carsharing.LinkStyler;
import com.landadex.pista.carsharing.activity.BaseActivity;
import com.landadex.pista.carsharing.logging.Logger;

public class DropoffInfoActivity extends BaseActivity {

    /**
     * Null until the first refused continue, which is why every cancel path checks each one for
     * null first.
     */
    Toast firstToast, secondToast, thirdToast;
    /**
     * Assigned in bindRadioGroups and read by isContinueAllowed, so binding must happen in
     * onCreate before the next button can be tapped.
     */
    RadioGroup keysInDrawerRadio;
    RadioGroup belongingsRadio;
    RadioGroup.OnCheckedChangeListener checkedChangeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //rimuovo la barra del titolo
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Android only accepts window features requested before the content view is set, so the
        // no-title request has to come first.
        setContentView(R.layout.activity_dropoff_info);

        bindRadioGroups();

        findViewById(R.id.leggi_istruzioni_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the instructions page in whichever installed app handles web links.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vehicle-share.example/media/info/plugOff"));
                startActivity(i);
            }
        });


        TextView assistanceText = (TextView) findViewById(R.id.dropoff_info_call_assistance);
        // The listener given to LinkStyler forwards taps to onCallAssistanceClick, which passes
        // this activity to CallCenterHelper.
        LinkStyler.highlightText(assistanceText,
                getResources().getString(R.string.label_for_call),
                getResources().getColor(R.color.color_m4us_blu),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCallAssistanceClick(v);
                    }
                });

        // Any new answer in either group dismisses the warnings, so a "not allowed" message does
        // not stay up after the user changes an answer.
        checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (firstToast != null)  firstToast.cancel();
                if (secondToast != null)  secondToast.cancel();
                if (thirdToast != null)  thirdToast.cancel();
            }
        };

        ((RadioGroup) findViewById(R.id.belongings_radio)).setOnCheckedChangeListener(checkedChangeListener);
        ((RadioGroup) findViewById(R.id.keys_in_drawer_radio)).setOnCheckedChangeListener(checkedChangeListener);
    }

    @Override
    protected String getScreenName() {
        return "dropOffInfoCar";
    }

    public void onCancelButtonClick(View v) {
        AnalyticsUtil.getInstance().trackEventWithoutValue("P3", "cancel");
        cancelDropoff();
    }

    public void onNextButtonClick(View v) {
        AnalyticsUtil.getInstance().trackEventWithoutValue("P3", "continue");

        // Example: keys "yes" and belongings unanswered gives false, so three warnings are shown;
        // picking any belongings answer then cancels them.
        if (isContinueAllowed()) {
            cancelToasts();
            openQrCodeScreen();
        } else {
            showContinueNotAllowed();
        }
    }

    private void onCallAssistanceClick(View v) {
        CallCenterHelper.dialCallCenter(this, this);
    }

    private void bindRadioGroups() {
        keysInDrawerRadio = (RadioGroup) findViewById(R.id.keys_in_drawer_radio);
        belongingsRadio = (RadioGroup) findViewById(R.id.belongings_radio);
    }

    /**
     * getCheckedRadioButtonId returns -1 when nothing is selected, so an unanswered group blocks
     * continuing just as a "no" does.
     */
    protected boolean isContinueAllowed() {
        return
                (keysInDrawerRadio.getCheckedRadioButtonId() == R.id.keys_in_drawer_yes) &&
                        (belongingsRadio.getCheckedRadioButtonId() == R.id.belongings_yes);
    }

    private void cancelDropoff() {
        Logger.debug("CarSharing", "Cancel");
        // Toasts are shown by the system and can outlive the activity, so they are cancelled
        // before finish.
        cancelToasts();
        finish();
    }

    @Override
    public void onBackPressed() {
        cancelToasts();
        super.onBackPressed();
    }

    private void openQrCodeScreen() {
        Logger.debug("CarSharing", "Passo la palla alla QRCODEACTIVITY");
        Intent intent = new Intent(this, DropoffQrCodeActivity.class);
        // Each value falls back to 0 when the starting intent lacks that extra.
        intent.putExtra("lat", getIntent().getDoubleExtra("lat", 0));
        intent.putExtra("lon", getIntent().getDoubleExtra("lon", 0));
        intent.putExtra("accuracy", getIntent().getFloatExtra("accuracy", 0));
        startActivity(intent);
    }

    private void showContinueNotAllowed() {
        // Each of the three toasts is kept in its own field so cancelToasts can dismiss all of
        // them.
        firstToast = Toast.makeText(this, getString(R.string.dropoff_info_continue_not_allowed), Toast.LENGTH_LONG);
        firstToast.show();

        secondToast = Toast.makeText(this, getString(R.string.dropoff_info_continue_not_allowed), Toast.LENGTH_LONG);
        secondToast.show();

        thirdToast = Toast.makeText(this, getString(R.string.dropoff_info_continue_not_allowed), Toast.LENGTH_LONG);
        thirdToast.show();
    }

    private void cancelToasts() {
        if (firstToast != null) {
            firstToast.cancel();
        }
        if (secondToast != null) {
            secondToast.cancel();
        }
        if (thirdToast != null) {
            thirdToast.cancel();
        }
    }

}
