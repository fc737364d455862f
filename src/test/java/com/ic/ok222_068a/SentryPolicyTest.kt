/*
 * Checks SentryReportPolicy, which filters events before they are sent. It drops repeats of a
 * fingerprint within ten minutes, masks URLs and numbers in message fingerprints, caps its dedup
 * map at 500 keys and samples high-frequency events. The file also checks that
 * SentryUtils.sanitizeUrl keeps only the scheme and host, and that the reporting helpers throw
 * nothing to the caller.
 */
package com.ic.ok222_068a

import com.ic.ok222_068a.crashlytics.CrashlyticsUtils
import com.ic.ok222_068a.sentry.SentryReportPolicy
import com.ic.ok222_068a.sentry.SentryUtils
import io.sentry.SentryEvent
import io.sentry.protocol.Message
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref

@RunWith(RobolectricTestRunner::class)
class SentryPolicyTest {

    private fun event(text: String, stage: String? = null, sampleClass: String? = null) = SentryEvent().apply {
        message = Message().apply { formatted = text }
        stage?.let { setTag(SentryReportPolicy.TAG_STAGE, it) }
        sampleClass?.let { setTag(SentryReportPolicy.TAG_SAMPLE_CLASS, it) }
    }

    @Test
    fun repeatsInsideTheWindowAreDroppedAndFingerprintsMaskUrlsAndNumbers() {
        val first = SentryReportPolicy.apply(event("verify https://127.0.0.1/api failed 42 times", "verify_host"))
        // The fingerprint is the kind, the stage tag, then the text with the URL replaced by
        // <host> and 42 by <n>.
        assertEquals(listOf("message", "verify_host", "verify <host> failed <n> times"), first!!.fingerprints)
        // A different host and count mask to the same fingerprint under the same stage, so this is
        // a repeat within the window and apply returns null; a new stage makes a new key.
        assertNull(SentryReportPolicy.apply(event("verify https://127.0.0.2/api failed 7 times", "verify_host")))
        assertNotNull(SentryReportPolicy.apply(event("verify https://127.0.0.2/api failed 7 times", "other_stage")))

        val noStage = SentryReportPolicy.apply(event("no stage here"))
        // With no stage tag, no fingerprint is set.
        assertNull(noStage!!.fingerprints)
        val crash = SentryEvent(IllegalStateException("x")).apply { setTag(SentryReportPolicy.TAG_STAGE, "init") }
        // For an exception, the fingerprint starts with the exception's class name instead of
        // "message".
        assertEquals("java.lang.IllegalStateException", SentryReportPolicy.apply(crash)!!.fingerprints!![0])
    }

    @Test
    fun theWindowIsTenMinutes() {
        val now = 1_000_000_000L
        val repeat = Ref.BooleanRef()
        // 599_999 ms is just under 600_000, so the earlier time is kept and repeat is set; at
        // exactly 600_000, or with no earlier time, the event counts as fresh and gets now.
        assertEquals(now - 599_999, SentryReportPolicy.resolveDedupTime(now, repeat, "k", now - 599_999))
        assertTrue(repeat.element)
        val fresh = Ref.BooleanRef()
        assertEquals(now, SentryReportPolicy.resolveDedupTime(now, fresh, "k", now - 600_000))
        assertFalse(fresh.element)
        assertEquals(now, SentryReportPolicy.resolveDedupTime(now, fresh, "k", null))
    }

    @Test
    fun theDedupMapKeepsAtMostFiveHundredKeys() {
        // Each distinct stage is a new key: 600 keys go in and 500 remain in the map.
        repeat(600) { SentryReportPolicy.apply(event("bounded", "stage_$it")) }
        val field = SentryReportPolicy::class.java.getDeclaredField("recentEvents").apply { isAccessible = true }
        assertEquals(500, (field.get(null) as ConcurrentHashMap<*, *>).size)
    }

    @Test
    fun highFrequencyEventsAreSampledToAboutOneInTen() {
        val passed = (0 until 2000).count {
            SentryReportPolicy.apply(event("sampled", "hf_$it", SentryReportPolicy.SAMPLE_HIGH_FREQ)) != null
        }
        // 2000 events sampled at about one in ten give around 200; the 120..290 band keeps this
        // random test from flaking.
        assertTrue("passed $passed of 2000", passed in 120..290)
        assertNotNull(SentryReportPolicy.apply(event("kept", "critical_stage", SentryReportPolicy.SAMPLE_CRITICAL)))
    }

    @Test
    fun sanitizeUrlKeepsOnlySchemeAndHost() {
        assertEquals("https://127.0.0.1", SentryUtils.sanitizeUrl(" https://127.0.0.1/api/v/app/valid?token=1 "))
        assertEquals("http://a.example", SentryUtils.sanitizeUrl("http://a.example:8080/x"))
        assertEquals("", SentryUtils.sanitizeUrl(null))
        assertEquals("", SentryUtils.sanitizeUrl("   "))
        // A string without a scheme keeps what comes before the slash; "tel:" has a scheme but no
        // host, so only the scheme is left.
        assertEquals("no-host", SentryUtils.sanitizeUrl("no-host/"))
        assertEquals("tel", SentryUtils.sanitizeUrl("tel:"))
    }

    @Test
    fun reportingNeverReachesTheCaller() {
        // There are no assertions here; the test passes as long as none of these calls throws.
        SentryUtils.reportDomainStage("test", "no DSN: Sentry is off", RuntimeException("x"))
        SentryUtils.setUser("u1")
        CrashlyticsUtils.recordException(RuntimeException("recorded"), "test")
    }
}
