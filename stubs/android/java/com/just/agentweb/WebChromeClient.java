// Stand-in for AgentWeb's WebChromeClient: the plain platform WebChromeClient.
package com.just.agentweb;

public class WebChromeClient extends android.webkit.WebChromeClient {

    public WebChromeClient() {
    }
}
