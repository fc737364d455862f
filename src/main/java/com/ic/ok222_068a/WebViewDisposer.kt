/*
 * Cleanup for a Compose DisposableEffect that tears down the web view. It prefers
 * agentWebManager.destroy and otherwise calls the agentWeb lifecycle's onDestroy; when both are
 * null, it does nothing.
 */
package com.ic.ok222_068a

import androidx.compose.runtime.DisposableEffectResult

class WebViewDisposer(val activity : MainActivity) : DisposableEffectResult {
    override fun dispose() {
        if ( activity.agentWebManager != null) {
            activity.agentWebManager?.destroy()
        } else {
            activity.agentWeb?.webLifeCycle?.onDestroy()
        }
    }
}
