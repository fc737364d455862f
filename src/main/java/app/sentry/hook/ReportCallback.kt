package app.sentry.hook

import com.ic.ok222_068a.sentry.SentryReportPolicy
import kotlin.jvm.internal.Ref

/** Hands each (name, value) pair to [SentryReportPolicy] together with the captured id and handler. */
class ReportCallback(
    @JvmField val reportId: Long,
    @JvmField val handler: Ref.BooleanRef,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(first: Any?, second: Any?): Any? {
        // Null passes through both casts; a non-null argument of any other type throws
        // ClassCastException.
        val handlerName = first as String?
        val value = second as Long?
        return SentryReportPolicy.resolveDedupTime(reportId, handler, handlerName, value)
    }
}
