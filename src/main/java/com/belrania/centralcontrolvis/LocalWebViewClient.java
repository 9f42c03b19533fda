/*
 * Keeps each link the WebView follows inside that same WebView by loading it there and reporting
 * the navigation as handled.
 */
package com.belrania.centralcontrolvis;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class LocalWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
}
