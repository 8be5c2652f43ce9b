/*
 * Shows a waiting screen for a timeout taken from its launching intent, 30000 ms if absent. When
 * the timeout expires, it starts the forwarded intent, or closes if none was given. A one-shot
 * Timer runs the forward on its own background thread; onDestroy cancels it, and the back key is
 * refused with a toast.
 */
package com.landadex.pista.carsharing.activity.pickup;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.activity.BaseActivity;

import java.util.Timer;
import java.util.TimerTask;

public class WaitActivity extends BaseActivity {

    private Timer timer;
    private long timeoutMillis;
    private Intent forwardIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content is added, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wait);
        // Example: a launching intent without "timeout" waits 30000 ms, so the text shows 30
        // seconds.
        timeoutMillis = getIntent().getLongExtra("timeout", 30000L);
        forwardIntent = getIntent().getParcelableExtra("forwardIntent");

        TextView upperView = (TextView)findViewById(R.id.wait_upper_text);
        // Integer division in seconds: 45000 shows 45, and 1500 shows 1.
        upperView.setText(String.format(getResources().getString(R.string.wait_upper_text), timeoutMillis/1000));

        TextView lowerView = (TextView)findViewById(R.id.wait_lower_text);
        // The lower text shows unless the extra is explicitly false. INVISIBLE keeps its layout
        // space, so the upper text does not move.
        if(getIntent().getBooleanExtra("showLowerText", true)) {
            lowerView.setText(Html.fromHtml(getResources().getString(R.string.wait_lower_text)));
        } else {
            lowerView.setVisibility(View.INVISIBLE);
        }
        scheduleForward();
    }

    private void scheduleForward() {
        timer = new Timer();
        // One-shot: it fires once after timeoutMillis and does not repeat.
        timer.schedule(new ForwardTimerTask(), timeoutMillis);
    }

    @Override
    protected String getScreenName() {
        return "DO_NOT_TRACK_SCREEN";
    }


    private void forward() {
        if(forwardIntent != null) {
            // Runs on the Timer's thread. The forwarded screen starts, but this one is not
            // finished.
            startActivity(forwardIntent);
        } else {
            finish();
        }
    }

    private class ForwardTimerTask extends TimerTask {
        @Override
        public void run() {
            forward();
        }
    }

    /**
     * A destroyed screen (closed, or recreated on rotation) forwards no more; a recreated one
     * schedules its own wait in onCreate.
     */
    @Override
    protected void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never leaves the screen; it only shows the toast.
        Toast.makeText(this, R.string.cannot_cancel, Toast.LENGTH_LONG).show();
    }
}
