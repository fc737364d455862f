// Stand-in for AgentWeb's WebViewClient: shows the main-frame error container on a main-frame error
// and hides it when a new page starts, so what the app shows for a page stays after it finishes.
package com.just.agentweb;

import android.graphics.Bitmap;
import android.view.ViewParent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

public class WebViewClient extends android.webkit.WebViewClient {

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        WebParentLayout layout = findParentLayout(view);
        if (layout != null) {
            layout.hideErrorView();
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        if (request != null && request.isForMainFrame()) {
            WebParentLayout layout = findParentLayout(view);
            if (layout != null) {
                layout.showErrorView();
            }
        }
    }

    private static WebParentLayout findParentLayout(WebView view) {
        ViewParent parent = view == null ? null : view.getParent();
        while (parent != null && !(parent instanceof WebParentLayout)) {
            parent = parent.getParent();
        }
        return (WebParentLayout) parent;
    }
}
