package com.landadex.pista.carsharing.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.landadex.pista.carsharing.model.ClientInformation;

/**
 * Shows the client's FAQ page from its portal in a WebView that fills the screen, the same way
 * TariffeActivity shows the price page.
 */
public class FaqActivity extends BaseActivity {

    private WebView webView;

    @Override
    protected String getScreenName() {
        return "faq";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);
        setContentView(webView);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // Links stay inside this WebView instead of opening the browser.
        webView.setWebViewClient(new WebViewClient());

        String url = "";
        ClientInformation clientInformation = session.loadContextApp().getClientInformation();
        if (clientInformation != null) {
            // As on the price page, the query is appended to the portal URL as it is.
            url = clientInformation.getPortalUrl() + "?p=faq&inwebview";
        }
        webView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen. Every other item is left to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
