/*
 * This is the last screen of the retry loop, reached after the second wait, and it lets the user
 * go on to the drawer or end the pickup. Go shows a toast and restarts DrawerActivity in a new
 * task. Terminate opens PickupAnnullaQrCodeActivity on top of this screen so the pickup can be
 * cancelled by code. The header link dials assistance, and back only shows a toast.
 */
package com.landadex.pista.carsharing.activity.pickup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AnalyticsUtil;
import com.landadex.pista.carsharing.CallCenterHelper;
import com.landadex.pista.carsharing.LinkStyler;
import com.landadex.pista.carsharing.activity.BaseActivity;
import com.landadex.pista.carsharing.activity.DrawerActivity;

public class PickupConfermaRetryActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pickup_conferma_retry);

        highlightCallAssistanceLink();
    }

    private void highlightCallAssistanceLink() {
        // Highlight the call assistance link
        TextView textView = (TextView) findViewById(R.id.pickup_conferma_retry_text_header);
        // The link phrase is the fixed English "Calling assistance", not a string resource.
        LinkStyler.highlightText(textView,
                "Calling assistance",
                getResources().getColor(R.color.main_color), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCallAssistanceClick();
                    }
                });
    }

    private void onCallAssistanceClick() {
        AnalyticsUtil.getInstance().trackEventWithoutValue("P2", "call");
        CallCenterHelper.dialCallCenter(this, this);
    }

    /**
     * This screen stays in the back stack under the cancel screen. A successful cancel there
     * clears the whole task before opening the drawer.
     */
    public void onTerminateButtonClick(View v) {
        AnalyticsUtil.getInstance().trackEventWithoutValue("P2", "end");
        Intent intent = new Intent(this, PickupAnnullaQrCodeActivity.class);
        startActivity(intent);

    }

    public void onGoButtonClick(View v) {
        AnalyticsUtil.getInstance().trackEventWithoutValue("P2", "go");
        showGoToast();
        navigateToDrawer();
    }

    private void showGoToast() {
        Toast.makeText(this, R.string.pickup_conferma_toast_text, Toast.LENGTH_LONG).show();
    }

    /**
     * NEW_TASK|CLEAR_TASK removes this screen and everything under it before DrawerActivity
     * starts. AppStateManager is not changed here.
     */
    private void navigateToDrawer() {
        Intent intent = new Intent(this, DrawerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);
    }
    @Override
    protected String getScreenName() {
        return "pickupConfirmRetryUnlock";
    }

    @Override
    public void onBackPressed() {
        Toast.makeText(this, R.string.cannot_cancel, Toast.LENGTH_LONG).show();
    }
}
