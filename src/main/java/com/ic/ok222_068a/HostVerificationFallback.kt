/*
 * Connects HostURLManager callbacks to MainActivity. When every host is unreachable, it logs an
 * error-level Sentry stage and posts the DNS and network check to the UI thread. When an update
 * URL is verified, it runs the local update check on the main dispatcher.
 */
package com.ic.ok222_068a

import com.blankj.utilcode.util.ThreadUtils
import com.ic.ok222_068a.sentry.SentryUtils

import io.sentry.SentryLevel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class HostVerificationFallback(val activity : MainActivity) : HostURLManager.VerificationFallbackListener {
    override fun onAllHostsUnreachable() {
        SentryUtils.reportDomainStage("all_hosts_unreachable", "所有域名均不可达，进入 DNS 检测/网络校验兜底", level = SentryLevel.ERROR)
        // The Sentry report is made on the calling thread; only the activity call is posted to the
        // UI thread.
        ThreadUtils.runOnUiThread { activity.startDnsHijackDetectionAndNetworkVerification() }
    }

    override suspend fun onUpdateUrlVerified(url : String) {
        // Suspends the caller until checkLocalUpdate finishes on the main thread.
        withContext(Dispatchers.Main) {
            UpdateUrlVerifiedAction(activity, url).run()
        }
    }
}
