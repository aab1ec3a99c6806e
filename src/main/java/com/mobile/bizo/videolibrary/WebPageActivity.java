/*
 * Shows a web page in a full-screen WebView. The URL and an optional action bar title come from
 * the intent that createIntent builds. JavaScript and pinch zoom are on. Links open in the same
 * view, and both the back key and the up button step back through the page history before they
 * leave the activity.
 */
package com.mobile.bizo.videolibrary;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebPageActivity extends PromoBaseActivity {
    protected static final String URL_EXTRA = "url";
    protected static final String TITLE_EXTRA = "title";

    protected WebView webView;

    /**
     * A null or empty title leaves the action bar's default title in place.
     */
    public static Intent createIntent(Context context, String url, String title) {
        Intent intent = new Intent(context, WebPageActivity.class);
        intent.putExtra(URL_EXTRA, url);
        intent.putExtra(TITLE_EXTRA, title);
        return intent;
    }

    /**
     * Returns true when it consumed the navigation by going back a page, so callers close the
     * screen only on false.
     */
    protected boolean goBackInWebView() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void initViews() {
    }

    @Override
    public void onBackPressed() {
        if (!goBackInWebView()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webpage);

        // The action bar can be null under some themes; the up button and title are then skipped.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

            String title = getIntent().getStringExtra(TITLE_EXTRA);
            if (!TextUtils.isEmpty(title)) {
                actionBar.setTitle(title);
            }
        }

        webView = (WebView) findViewById(R.id.webpage_webview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Keep all navigation inside this WebView
                return false;
            }
        });
        WebSettings settings = webView.getSettings();
        // Pinch zoom works while the on-screen zoom buttons stay hidden.
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        webView.loadUrl(getIntent().getStringExtra(URL_EXTRA));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up steps back through page history first and finishes the activity only when there is
        // nothing to go back to.
        if (item.getItemId() == android.R.id.home) {
            if (!goBackInWebView()) {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
