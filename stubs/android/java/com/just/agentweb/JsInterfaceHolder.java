// Stand-in for AgentWeb's JsInterfaceHolder: registers JavaScript interface objects on the WebView.
package com.just.agentweb;

import android.webkit.WebView;

public final class JsInterfaceHolder {

    private final WebView webView;

    JsInterfaceHolder(WebView webView) {
        this.webView = webView;
    }

    public JsInterfaceHolder addJavaObject(String name, Object obj) {
        webView.addJavascriptInterface(obj, name);
        return this;
    }
}
