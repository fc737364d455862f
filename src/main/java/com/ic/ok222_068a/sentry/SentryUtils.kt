/*
 * Wraps static Sentry calls so that any exception they throw is logged and swallowed rather than
 * propagated. `reportDomainStage` always leaves a breadcrumb. For a warning or worse, or when a
 * throwable is given, it also sends an event in a temporary scope. That scope carries the phase,
 * stage and sample-class tags, which SentryReportPolicy reads to sample, deduplicate and
 * fingerprint the event. `sanitizeUrl` reduces a URL to its scheme and host before it is reported.
 */
package com.ic.ok222_068a.sentry

import android.net.Uri
import android.util.Log

import io.sentry.Breadcrumb
import io.sentry.Hint
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.protocol.User

object SentryUtils {

    private const val TAG = "SentryUtils"
    private const val TAG_PHASE = "phase"
    private const val PHASE_DOMAIN = "domain_verification"

    fun addBreadcrumb(
        category: String,
        message: String,
        level: SentryLevel = SentryLevel.INFO,
        data: Map<String, Any>? = null
    ) {
        try {
            val b = Breadcrumb()
            b.category = category
            b.message = message
            b.level = level
            data?.forEach { (k, v) -> b.setData(k, v) }
            Sentry.addBreadcrumb(b)
        } catch (e: Exception) {
            Log.e(TAG, "addBreadcrumb 失败", e)
        }
    }

    fun captureException(throwable: Throwable, message: String? = null) {
        try {
            // The optional message is added first as an ERROR breadcrumb, so it is already in
            // scope when the exception is captured.
            message?.let { addBreadcrumb("exception", it, SentryLevel.ERROR) }
            Sentry.captureException(throwable, Hint())
        } catch (e: Exception) {
            Log.e(TAG, "captureException 失败", e)
        }
    }

    fun captureMessage(message: String, level: SentryLevel = SentryLevel.ERROR) {
        try {
            Sentry.captureMessage(message, level)
        } catch (e: Exception) {
            Log.e(TAG, "captureMessage 失败", e)
        }
    }

    fun reportDomainStage(
        stage: String,
        message: String,
        e: Throwable? = null,
        level: SentryLevel = SentryLevel.ERROR,
        sampleClass: String = SentryReportPolicy.SAMPLE_CRITICAL
    ) {
        try {
            // The breadcrumb category is prefixed, e.g. stage "dns" gives "domain.dns".
            addBreadcrumb("domain.$stage", message, level)
            // The breadcrumb is added at every level, but an event is sent only for WARNING or
            // higher, or when a throwable is given. This relies on SentryLevel declaring levels in rising
            // severity.
            if (level.ordinal >= SentryLevel.WARNING.ordinal || e != null) {
                // Tags the event in its own scope so the report policy can sample and group it.
                Sentry.withScope { scope ->
                    scope.setTag(TAG_PHASE, PHASE_DOMAIN)
                    scope.setTag(SentryReportPolicy.TAG_STAGE, stage)
                    scope.setTag(SentryReportPolicy.TAG_SAMPLE_CLASS, sampleClass)
                    if (e != null) {
                        // When a throwable is given, it is captured instead of the message. The
                        // message then appears only as the breadcrumb.
                        Sentry.captureException(e, Hint())
                    } else {
                        Sentry.captureMessage(message, level)
                    }
                }
            }
        } catch (ex: Exception) {
            Log.e(TAG, "reportDomainStage 失败", ex)
        }
    }

    fun reportHighFreqStage(stage: String, message: String, e: Throwable? = null) {
        // WARNING always passes the level gate, and the high_freq class makes the policy keep
        // roughly one event in ten.
        reportDomainStage(stage, message, e, SentryLevel.WARNING, SentryReportPolicy.SAMPLE_HIGH_FREQ)
    }

    fun sanitizeUrl(url: String?): String {
        if (url.isNullOrBlank()) return ""
        return try {
            val uri = Uri.parse(url.trim())
            val host = uri.host
            if (host.isNullOrEmpty()) {
                // A string without a parsed host, e.g. "example.com/", is returned trimmed with
                // one trailing "/", "?" and ":" stripped in that order, giving "example.com".
                return url.trim().removeSuffix("/").removeSuffix("?").removeSuffix(":")
            }
            "${uri.scheme ?: "https"}://$host"
        } catch (e: Exception) {
            "***"
        }
    }

    fun setTag(key: String, value: String) {
        try {
            Sentry.setTag(key, value)
        } catch (e: Exception) {
            Log.e(TAG, "setTag 失败", e)
        }
    }

    /**
     * Replaces the current user with one that carries only an id.
     */
    fun setUser(id: String) {
        try {
            val u = User()
            u.id = id
            Sentry.setUser(u)
        } catch (e: Exception) {
            Log.e(TAG, "setUser 失败", e)
        }
    }
}
