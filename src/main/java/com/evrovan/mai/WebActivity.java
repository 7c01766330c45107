/*
 * Loads the URL from the extra_url intent extra into a WebView, sets the page title from
 * extra_title and wires the shared back button; an empty or missing URL closes the activity at
 * once.
 */
package com.evrovan.mai;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

public class WebActivity extends BaseActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        String url = getIntent().getStringExtra("extra_url");
        String title = getIntent().getStringExtra("extra_title");
        if (TextUtils.isEmpty(url)) {
            finish();
            // Returning right after finish keeps the rest of onCreate from running on an activity
            // that is closing.
            return;
        }
        WebView webView = (WebView) findViewById(R.id.webview);
        webView.loadUrl(url);
        webView.getSettings().setDisplayZoomControls(false);
        setTitleText(title);
        setupBackButton();
    }

    @Override
    protected String getPageName()
    {
        return "webview_activity";
    }
}
