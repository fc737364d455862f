// Stand-in for AgentWeb's WebCreator: gives access to the created WebView and its parent layout.
package com.just.agentweb;

import android.webkit.WebView;

public final class WebCreator {

    private final WebView webView;
    private final WebParentLayout webParentLayout;

    WebCreator(WebView webView, WebParentLayout webParentLayout) {
        this.webView = webView;
        this.webParentLayout = webParentLayout;
    }

    public WebView getWebView() {
        return webView;
    }

    public WebParentLayout getWebParentLayout() {
        return webParentLayout;
    }
}
