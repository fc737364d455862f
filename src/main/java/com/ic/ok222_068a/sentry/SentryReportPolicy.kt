/*
 * Decides whether a Sentry event is sent, and how it is grouped. `apply` first samples events by
 * their sample-class tag, then drops repeats whose dedup key was already seen inside a ten-minute
 * window, and finally replaces the fingerprint of stage-tagged events. Every call shares the
 * `recentEvents` map of key to first-seen time, and that map is trimmed once it grows past 500
 * keys. A null result means the event is rejected.
 */
package com.ic.ok222_068a.sentry

import app.sentry.hook.ReportCallback
import io.sentry.SentryEvent

import kotlin.jvm.internal.Ref

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadLocalRandom

object SentryReportPolicy {

    /**
     * Tag keys and sample classes that SentryUtils sets on scoped events and that this policy
     * reads back.
     */
    const val TAG_STAGE = "stage"
    const val TAG_SAMPLE_CLASS = "sample_class"
    const val SAMPLE_CRITICAL = "critical"
    const val SAMPLE_HIGH_FREQ = "high_freq"

    private const val HIGH_FREQ_SAMPLE_RATE = 0.10
    /**
     * 10 × 60 × 1000 = 600000 ms.
     */
    private const val DEDUP_WINDOW_MS = 10 * 60 * 1000L
    private const val MAX_DEDUP_ENTRIES = 500
    private val recentEvents = ConcurrentHashMap<String, Long>()
    private val URL_REGEX = Regex("""https?://[^\s]+""")
    private val DIGIT_REGEX = Regex("""\d+""")

    /**
     * For a throwable the key is stage, class and top frame, e.g.
     * "login|java.io.IOException|com.x.A.run:42". Without one, the normalized message is used, so
     * "timeout 30" and "timeout 45" share a key.
     */
    private fun buildDedupKey(event: SentryEvent): String {
        val stage = event.tags?.get(TAG_STAGE) as? String ?: "unknown"
        val tr = event.throwable
        return if (tr != null) {
            val exceptionName = tr.javaClass.name
            val topFrame = tr.stackTrace.firstOrNull()?.let {
                "${it.className}.${it.methodName}:${it.lineNumber}"
            } ?: "no-frame"
            "$stage|$exceptionName|$topFrame"
        } else {
            "$stage|${normalizeMessage(messageOf(event))}"
        }
    }

    private fun buildFingerprint(event: SentryEvent): List<String> {
        // Prefers the live throwable's class, then the first recorded exception type, then the
        // literal "message".
        val exType = event.throwable?.javaClass?.name
            ?: event.exceptions?.firstOrNull()?.type
            ?: "message"
        val stage = event.tags?.get(TAG_STAGE) as? String ?: "unknown"
        val msg = normalizeMessage(messageOf(event))
        return listOf(exType, stage, msg)
    }

    private fun isDuplicateWithinWindow(key: String): Boolean {
        val now = System.currentTimeMillis()
        val duplicate = Ref.BooleanRef()
        // Keeps the first time of a key; a repeat inside the window is a duplicate.
        val callback = ReportCallback(now, duplicate)
        recentEvents.compute(key) { k, previous -> callback.invoke(k, previous) as Long? }
        // Pruning runs only above 500 keys. With 503 live keys and none expired, the 3 with the
        // smallest first-seen times are removed.
        if (recentEvents.size <= MAX_DEDUP_ENTRIES) return duplicate.element
        // Bound the map: drop expired entries first, then the oldest ones.
        recentEvents.entries.removeAll { now - it.value > DEDUP_WINDOW_MS }
        if (recentEvents.size > MAX_DEDUP_ENTRIES) {
            recentEvents.entries.sortedBy { it.value }.take(recentEvents.size - MAX_DEDUP_ENTRIES)
                .forEach { recentEvents.remove(it.key) }
        }
        return duplicate.element
    }

    /** The body of the dedup `compute`: keeps the first time of a key and flags a repeat inside the window. */
    fun resolveDedupTime(now: Long, duplicate: Ref.BooleanRef, key: String?, previous: Long?): Long {
        // Exactly 600000 ms after the first sighting counts as new. With previous=1000, now=601000
        // starts a fresh window. now=600999 is a duplicate and keeps 1000, so repeats never extend
        // the window.
        return if (previous == null || now - previous >= DEDUP_WINDOW_MS) {
            now
        } else {
            duplicate.element = true
            previous
        }
    }

    private fun messageOf(event: SentryEvent): String {
        // Prefers the formatted message, then the raw message, then the first exception's value,
        // and otherwise falls back to "".
        return event.message?.formatted ?: event.message?.message ?: event.exceptions?.firstOrNull()?.value ?: ""
    }

    // Masks URLs and numbers so that similar messages group together.
    private fun normalizeMessage(msg: String): String {
        if (msg.isEmpty()) return ""
        return msg
            .replace(URL_REGEX, "<host>")
            .replace(DIGIT_REGEX, "<n>")
            .trim()
    }

    private fun passSampling(event: SentryEvent): Boolean {
        // An event with no sample-class tag, or any class other than high_freq, always passes.
        // High_freq passes about 10% of the time.
        val sampleClass = event.tags?.get(TAG_SAMPLE_CLASS) as? String ?: return true
        if (sampleClass == SAMPLE_HIGH_FREQ) {
            return ThreadLocalRandom.current().nextDouble() < HIGH_FREQ_SAMPLE_RATE
        }
        return true
    }

    fun apply(event: SentryEvent): SentryEvent? {
        // Sampling runs before dedup, so a sampled-out event never records a time in the map.
        if (!passSampling(event)) return null
        val dedupKey = buildDedupKey(event)
        if (isDuplicateWithinWindow(dedupKey)) return null
        // Only stage-tagged events get the type, stage and message fingerprint. Other events keep
        // their own.
        if (event.tags?.get(TAG_STAGE) != null) {
            event.fingerprints = ArrayList(buildFingerprint(event))
        }
        return event
    }
}
