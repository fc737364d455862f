/*
 * Sends a non-fatal exception to Firebase Crashlytics, preceded by its tag as a log line. An
 * Exception thrown by Crashlytics itself is logged rather than passed to the caller.
 */
package com.ic.ok222_068a.crashlytics

import com.blankj.utilcode.util.LogUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics

object CrashlyticsUtils {

    /** Records a non-fatal exception, with [tag] logged before it. */
    fun recordException(e: Throwable, tag: String) {
        try {
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.log(tag)
            crashlytics.recordException(e)
        } catch (ex: Exception) {
            LogUtils.e("CrashlyticsUtils", "recordException failed: $tag", ex)
        }
    }
}
