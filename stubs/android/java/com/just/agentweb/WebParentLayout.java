// Stand-in for AgentWeb's WebParentLayout: holds the WebView and, above it, the main-frame error container.
package com.just.agentweb;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class WebParentLayout extends FrameLayout {

    private final FrameLayout errorContainer;

    WebParentLayout(Context context, WebView webView, View errorView) {
        super(context);
        addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        errorContainer = new FrameLayout(context);
        errorContainer.setId(R.id.mainframe_error_container_id);
        if (errorView != null) {
            errorContainer.addView(errorView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        errorContainer.setVisibility(View.GONE);
        addView(errorContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void showErrorView() {
        errorContainer.setVisibility(View.VISIBLE);
    }

    public void hideErrorView() {
        errorContainer.setVisibility(View.GONE);
    }
}
