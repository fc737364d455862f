// Stand-in for AgentWeb's WebLifeCycle: forwards life-cycle events to the WebView.
package com.just.agentweb;

import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

public final class WebLifeCycle {

    private final WebView webView;
    private final WebParentLayout webParentLayout;
    private boolean destroyed;

    WebLifeCycle(WebView webView, WebParentLayout webParentLayout) {
        this.webView = webView;
        this.webParentLayout = webParentLayout;
    }

    public void onResume() {
        webView.onResume();
    }

    public void onPause() {
        webView.onPause();
    }

    /** Stops loading, detaches the layout and destroys the WebView; later calls do nothing. */
    public void onDestroy() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        webView.stopLoading();
        ViewParent parent = webParentLayout.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(webParentLayout);
        }
        webView.destroy();
    }
}
