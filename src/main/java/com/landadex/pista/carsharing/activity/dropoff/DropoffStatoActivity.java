/*
 * Shows the vehicle condition report before drop-off: it loads the report saved for the current
 * rental id, or a blank Segnalazione when there is none, and fills the form from it. On confirm,
 * ReportForm reads the form back into a report that goes, with the lat, lon and accuracy extras,
 * to DropoffQrCodeActivity. The notes label carries a link that dials assistance, and tapping the
 * comments label reveals the notes field. Cancel records an analytics event and finishes.
 */
package com.landadex.pista.carsharing.activity.dropoff;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AnalyticsUtil;
import com.landadex.pista.carsharing.AppStateManager;
import com.landadex.pista.carsharing.CallCenterHelper;
import com.landadex.pista.carsharing.LinkStyler;
import com.landadex.pista.carsharing.ReportForm;
import com.landadex.pista.carsharing.Segnalazione;
import com.landadex.pista.carsharing.activity.BaseActivity;
import com.landadex.pista.carsharing.logging.Logger;

public class DropoffStatoActivity extends BaseActivity {

    private AppStateManager rentalManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //rimuovo la barra del titolo
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Placed after the no-title request because Android accepts window features only before
        // the content view is set.
        setContentView(R.layout.activity_dropoff_stato);
        // INVISIBLE hides the retry button and problem text but keeps their layout space, unlike
        // GONE.
        findViewById(R.id.txt_btn_retry).setVisibility(View.INVISIBLE);
        findViewById(R.id.txt_problem).setVisibility(View.INVISIBLE);

        rentalManager = AppStateManager.getInstance(this);

        // Looks the saved report up by the current rental id.
        Segnalazione report = ReportForm.loadReport(getApplicationContext(), rentalManager.getRentalId());

        // Falls back to an empty report so fillForm always receives a non-null object.
        if (report == null) {
            report = new Segnalazione();
        }

        ReportForm.fillForm(report, this);

        TextView callAssistance = (TextView) findViewById(R.id.segnalazione_label_notes);
        LinkStyler.highlightText(callAssistance,
                getResources().getString(R.string.label_for_call),
                getResources().getColor(R.color.main_color),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCallAssistanceClick(v);
                    }
                });

        TextView addNotes = (TextView) findViewById(R.id.segnalazione_label_comments);
        addNotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Looked up on each tap; once shown, the notes field stays visible.
                EditText text = (EditText) findViewById(R.id.segnalazione_notes);
                text.setVisibility(View.VISIBLE);
            }
        });
        // OR-ing keeps the existing paint flags and adds the underline.
        addNotes.setPaintFlags(addNotes.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

    }

    @Override
    protected String getScreenName() {
        return "dropOffStatusCar";
    }

    public void onCallAssistanceClick(View v) {
        AnalyticsUtil.getInstance().trackEventWithoutValue("P3", "call");
        CallCenterHelper.dialCallCenter(this, this);
    }

    public void onCancelButtonClick(View v) {
        AnalyticsUtil.getInstance().trackEventWithoutValue("P3", "cancel");
        finish();
    }

    public void onConfirmButtonClick(View v) {
        openQrCodeScreen();
    }

    private void openQrCodeScreen() {
        Logger.debug("CarSharing", "Passo la palla alla QRCODEACTIVITY");
        Intent intent = new Intent(this, DropoffQrCodeActivity.class);
        intent.putExtra("lat", getIntent().getDoubleExtra("lat", 0));
        intent.putExtra("lon", getIntent().getDoubleExtra("lon", 0));
        intent.putExtra("accuracy", getIntent().getFloatExtra("accuracy", 0));
        // The report is read from the form at confirm time, so edits made on this screen reach the
        // QR and plate confirmation tasks.
        intent.putExtra("SEGNALAZIONE", ReportForm.readReport(this));
        startActivity(intent);
    }


}
