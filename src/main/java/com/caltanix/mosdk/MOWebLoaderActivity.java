/*
 * Hosts one WebView as its whole content.
 */
package com.caltanix.mosdk;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page named by the extra "urlforload".
 */
public class MOWebLoaderActivity extends Activity {
    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);
        WebView aView = new WebView(this);
        // JavaScript is switched on so that pages built with script can run.
        aView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        aView.setWebViewClient(new WebViewClient());
        setContentView(aView);
        String aURL = getIntent().getStringExtra("urlforload");
        // A missing or empty extra leaves a blank page rather than failing.
        if (aURL != null && !aURL.isEmpty())
            aView.loadUrl(aURL);
    }
}
