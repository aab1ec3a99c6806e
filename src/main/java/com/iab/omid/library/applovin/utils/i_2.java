/*
 * Thin pass-through that registers or removes a WebViewCompat web message listener on a WebView
 * under a JavaScript object name, with the allowed origin rules given by the caller.
 */
package com.iab.omid.library.applovin.utils;

import android.webkit.WebView;

import androidx.webkit.WebViewCompat;

import java.util.Set;

public class i_2 {
    public void a(WebView webView, String jsObjectName) {
        WebViewCompat.removeWebMessageListener(webView, jsObjectName);
    }

    public void a(WebView webView, String jsObjectName, Set<String> allowedOriginRules, WebViewCompat.WebMessageListener listener) {
        WebViewCompat.addWebMessageListener(webView, jsObjectName, allowedOriginRules, listener);
    }
}
