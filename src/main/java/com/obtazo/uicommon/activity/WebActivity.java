/* Shows the web page of a push message's URL in a WebView. */
package com.obtazo.uicommon.activity;

import android.webkit.WebView;

public class WebActivity extends BaseActivity {
    @Override
    protected void setupLayout() {
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("KEY_NOTIFICATION_URL"));
    }
}
