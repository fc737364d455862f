package com.ic.ok222_068a.sentry

import android.net.Uri
import android.util.Log

import io.sentry.e_2
import io.sentry.p3_2
import io.sentry.protocol.f0_2
import io.sentry.t2_2
import io.sentry.x_2

/**
 * Each reporting call catches Exception and logs it, so a reporting failure never reaches the
 * caller.
 */
object SentryUtils {

    private const val TAG = "SentryUtils"
    private const val TAG_PHASE = "phase"
    private const val PHASE_DOMAIN = "domain_verification"

    fun addBreadcrumb(
        category: String,
        message: String,
        level: p3_2 = p3_2.INFO,
        data: Map<String, Any>? = null
    ) {
        try {
            val b = e_2()
            b.f = category
            b.c = message
            b.h = level
            data?.forEach { (k, v) -> b.b(v, k) }
            t2_2.c().w(b)
        } catch (e: Exception) {
            Log.e(TAG, "addBreadcrumb 失败", e)
        }
    }

    fun captureException(throwable: Throwable, message: String? = null) {
        try {
            message?.let { addBreadcrumb("exception", it, p3_2.ERROR) }
            t2_2.c().v(throwable, x_2())
        } catch (e: Exception) {
            Log.e(TAG, "captureException 失败", e)
        }
    }

    fun captureMessage(message: String, level: p3_2 = p3_2.ERROR) {
        try {
            t2_2.a(message, level)
        } catch (e: Exception) {
            Log.e(TAG, "captureMessage 失败", e)
        }
    }

    fun reportDomainStage(
        stage: String,
        message: String,
        e: Throwable? = null,
        level: p3_2 = p3_2.ERROR,
        sampleClass: String = SentryReportPolicy.SAMPLE_CRITICAL
    ) {
        try {
            addBreadcrumb("domain.$stage", message, level)
            // The breadcrumb is added at every level, but an event is sent only for WARNING or
            // higher, or when a throwable is given. This relies on p3_2 declaring levels in rising
            // severity.
            if (level.ordinal >= p3_2.WARNING.ordinal || e != null) {
                // Tags the event in its own scope so the report policy can sample and group it.
                t2_2.i { scope ->
                    scope.m(TAG_PHASE, PHASE_DOMAIN)
                    scope.m(SentryReportPolicy.TAG_STAGE, stage)
                    scope.m(SentryReportPolicy.TAG_SAMPLE_CLASS, sampleClass)
                    if (e != null) {
                        t2_2.c().v(e, x_2())
                    } else {
                        t2_2.a(message, level)
                    }
                }
            }
        } catch (ex: Exception) {
            Log.e(TAG, "reportDomainStage 失败", ex)
        }
    }

    fun reportHighFreqStage(stage: String, message: String, e: Throwable? = null) {
        // WARNING ensures an event is sent; the high_freq class then lets the report policy keep
        // about one in ten.
        reportDomainStage(stage, message, e, p3_2.WARNING, SentryReportPolicy.SAMPLE_HIGH_FREQ)
    }

    fun sanitizeUrl(url: String?): String {
        if (url.isNullOrBlank()) return ""
        return try {
            val uri = Uri.parse(url.trim())
            val host = uri.host
            if (host.isNullOrEmpty()) {
                // Without a host the trimmed text is returned, minus one trailing "/", then "?",
                // then ":".
                return url.trim().removeSuffix("/").removeSuffix("?").removeSuffix(":")
            }
            "${uri.scheme ?: "https"}://$host"
        } catch (e: Exception) {
            "***"
        }
    }

    fun setTag(key: String, value: String) {
        try {
            t2_2.g(key, value)
        } catch (e: Exception) {
            Log.e(TAG, "setTag 失败", e)
        }
    }

    fun setUser(id: String) {
        try {
            val u = f0_2()
            u.b_3 = id
            t2_2.h(u)
        } catch (e: Exception) {
            Log.e(TAG, "setUser 失败", e)
        }
    }
}
