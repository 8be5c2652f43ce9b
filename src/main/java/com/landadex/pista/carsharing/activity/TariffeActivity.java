/*
 * Web page for the tariffs: onCreate shows the WebView, hides the tariffe form and loads the
 * client's portal URL with the prices query appended. Back and the action-bar home button both
 * close the activity.
 */
package com.landadex.pista.carsharing.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.model.ClientInformation;

public class TariffeActivity extends BaseActivity {

    private View tariffeForm;
    private WebView webView;

    @Override
    protected String getScreenName() {
        return "tariffe";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tariffe);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        tariffeForm = findViewById(R.id.tariffe_form);

        webView = (WebView) findViewById(R.id.main_wv_tariffe);
        WebSettings settings = webView.getSettings();
        // JavaScript is on, and overview mode with a wide viewport fits the page width to the
        // screen.
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        webView.setVisibility(View.VISIBLE);
        tariffeForm.setVisibility(View.GONE);

        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
            }
        });

        // Without client information the URL stays empty. For a portal URL U, the loaded address
        // is U?p=prices&inwebview.
        String url = "";
        ClientInformation clientInformation = session.loadContextApp().getClientInformation();
        if (clientInformation != null) {
            url = clientInformation.getPortalUrl() + "?p=prices&inwebview";
        }
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // The page is hidden and the activity finished, so Back never steps through the WebView's
        // history.
        if (webView.getVisibility() == View.VISIBLE) {
            webView.setVisibility(View.GONE);
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                // Other items go to the base handling, and its result is returned.
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }
}
