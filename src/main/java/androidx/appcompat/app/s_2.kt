/*
 * Packs a set of deferred actions into one Runnable: the constructor stores a selector a and two
 * untyped operands b and c, and run casts b and c to the types the chosen branch expects and calls
 * into them. Most branches drive Sentry SDK objects (integration registration, sending an envelope
 * to Spotlight, writing scope fields to a cache, logging failed tasks), while the rest finish a
 * scheduled job, pass on a typeface or deliver a message to an activity. No state is kept between
 * runs, so each caller must pair a selector with operands of matching types or run throws
 * ClassCastException.
 */
package androidx.appcompat.app

import android.app.Application
import android.app.job.JobParameters
import android.graphics.Typeface
import android.util.LongSparseArray
import android.view.Choreographer

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.firebase.crashlytics.internal.metadata.UserMetadata
import com.ic.ok222_068a.MainActivity
import com.ic.ok222_068a.fcm.MyFirebaseMessagingService
import com.ic.ok222_068a.web.JSInterfaceManager

import io.sentry.SentryLevel
import io.sentry.SentryOptions
import io.sentry.SpotlightIntegration
import io.sentry.android.core.AnrIntegration
import io.sentry.android.core.PhoneStateBreadcrumbsIntegration
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.android.core.SentryPerformanceProvider
import io.sentry.android.core.SystemEventsBreadcrumbsIntegration
import io.sentry.android.core.TempSensorBreadcrumbsIntegration
import io.sentry.o4_2
import io.sentry.y4_2

import java.net.HttpURLConnection
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.GZIPOutputStream

// Runs one of several deferred actions, selected by [a], on the operands [b] and [c].
class s_2(val a: Int, val b: Any?, val c: Any?) : Runnable {

    /**
     * Selectors 0 to 24 have their own branches; any other value, negative ones included, falls
     * through to the message-delivery branch rather than failing.
     */
    override fun run() {
        when (a) {
            0 -> {
                val dispatchRunnable = this.c as Runnable
                val executor = this.b as t_2

                // The finally makes executor.a() run even when the wrapped runnable throws; the
                // exception still propagates once that call returns.
                try {
                    dispatchRunnable.run()
                } finally {
                    executor.a()
                }
            }
            1 -> {
                val userMetadata = this.b as UserMetadata
                val keyData = this.c as List<*>
                // Only the operand's type as a List is checked by the cast; its element types are
                // left to UserMetadata.b.
                UserMetadata.b(userMetadata, keyData)

            }
            2 -> {
                val interfaceManager = this.b as JSInterfaceManager
                val gameName = this.c as String
                JSInterfaceManager.JSInterface.runToGameWebviewLaunch(interfaceManager, gameName)
            }
            3 -> {
                val moshiJsonAdapter = this.b as c8.l_2
                val genericDocument = this.c as d8.d_2
                // Unit is passed as the second argument, so genericDocument is the only data this
                // call receives.
                moshiJsonAdapter.B(genericDocument, Unit)
            }
            4 -> {
                val source = this.c as o4_2
                (this.b as io.sentry.l_2).k(source)
            }
            5 -> {
                val source = this.b as io.sentry.b0_2
                // The timeout is read from the options held in source.a and passed to d on the c
                // operand as its sole argument.
                val shutdownTimeoutMillis = source.a.shutdownTimeoutMillis
                (this.c as io.sentry.p0_2).d(shutdownTimeoutMillis)
            }
            6 -> {
                val envelope = this.c as io.sentry.internal.debugmeta.c_2
                val integration = this.b as SpotlightIntegration
                // Two nested try blocks split failures: the outer catch covers checking the
                // options and opening the connection, the inner one covers writing the envelope.
                try {
                    // With no options the throw is caught by the outer catch below and logged as a
                    // connection error, so the runnable does not crash.
                    val currentOptions = integration.a
                        ?: throw IllegalArgumentException("SentryOptions are required to send envelopes.")
                    // A configured spotlightConnectionUrl takes precedence; otherwise the flag
                    // io.sentry.util.e_2.a picks one of the two built-in stream URLs.
                    val connection: HttpURLConnection = SpotlightIntegration.c(
                        if (integration.a.spotlightConnectionUrl != null)
                            integration.a.spotlightConnectionUrl
                        else
                            if (io.sentry.util.e_2.a) "http://10.0.2.2:8969/stream" else "http://localhost:8969/stream"
                    )
                    try {
                        // The envelope is serialized straight into a gzip stream over the
                        // connection output; the nested use blocks close the gzip stream first, so
                        // its trailer is written before the underlying output closes.
                        connection.outputStream.use { outputStream ->
                            GZIPOutputStream(outputStream).use { gzipOutputStream ->
                                currentOptions.serializer.e(
                                    envelope,
                                    gzipOutputStream
                                )
                            }
                        }
                    } catch (t: Throwable) {
                        integration.b.log(
                            SentryLevel.ERROR,
                            "An exception occurred while submitting the envelope to the Sentry server.",
                            t
                        )
                    } finally {
                        // The response code is read in finally, so it is logged whether or not the
                        // write succeeded; if reading it throws, the outer catch logs that
                        // exception.
                        val responseCode = connection.responseCode
                        integration.b.log(
                            SentryLevel.DEBUG,
                            "Envelope sent to spotlight: %d",
                            responseCode
                        )
                        // SpotlightIntegration.a receives the connection only after its response
                        // code has been read.
                        SpotlightIntegration.a(connection)
                    }
                } catch (e: Exception) {
                    integration.b.log(
                        SentryLevel.ERROR,
                        "An exception occurred while creating the connection to spotlight.",
                        e
                    )
                }
            }
            7 -> {
                val anrIntegration = this.b as AnrIntegration
                val sentryAndroidOptions = this.c as SentryAndroidOptions
                // Registration runs under the integration's lock c and only while its flag b is
                // false, so once b is set this runnable does nothing; branches 8, 10 and 11 repeat
                // this pattern with lock f and flag e.
                synchronized(anrIntegration.c) {
                    if (!anrIntegration.b) {
                        anrIntegration.a(sentryAndroidOptions)
                    }
                }
            }
            8 -> {
                val phoneStateBreadcrumbsIntegration = this.b as PhoneStateBreadcrumbsIntegration
                val sentryOptions = this.c as SentryOptions

                synchronized(phoneStateBreadcrumbsIntegration.f) {
                    if (!phoneStateBreadcrumbsIntegration.e) {
                        phoneStateBreadcrumbsIntegration.a(sentryOptions)
                    }
                }
            }
            9 -> {
                val performanceAndroidEventProcessor = this.b as io.sentry.android.core.x0_2
                val atomicBoolean = this.c as AtomicBoolean

                // compareAndSet lets only the first run that sees this AtomicBoolean at false do
                // the work; later runs sharing the same boolean find true and skip everything.
                if (atomicBoolean.compareAndSet(false, true)) {
                    val performanceProvider: SentryPerformanceProvider =
                        performanceAndroidEventProcessor.d
                    synchronized(performanceProvider) {
                        // Calls d() on the fields d and c of the object returned by
                        // io.sentry.android.core.performance.e_2.b(), all while holding the
                        // provider's lock.
                        val appStartMetrics = io.sentry.android.core.performance.e_2.b()
                        appStartMetrics.d.d()
                        appStartMetrics.c.d()
                        val app: Application? = performanceProvider.b
                        // The callbacks are unregistered only when both the application and the
                        // listener are non-null; if either is null nothing is removed.
                        if (app != null) {
                            val lifecycleListener = performanceProvider.c
                            if (lifecycleListener != null) {
                                app.unregisterActivityLifecycleCallbacks(lifecycleListener)
                            }
                        }
                    }
                }
            }
            10 -> {
                val systemEventsBreadcrumbsIntegration = this.b as SystemEventsBreadcrumbsIntegration
                val sentryOptions = this.c as SentryOptions
                synchronized(systemEventsBreadcrumbsIntegration.f) {
                    if (!systemEventsBreadcrumbsIntegration.e) {
                        systemEventsBreadcrumbsIntegration.a(sentryOptions as SentryAndroidOptions)
                    }
                }
            }
            11 -> {
                val tempSensorIntegration = this.b as TempSensorBreadcrumbsIntegration
                val sentryOptions = this.c as SentryOptions
                synchronized(tempSensorIntegration.f) {
                    if (!tempSensorIntegration.e) {
                        tempSensorIntegration.a(sentryOptions)
                    }
                }
            }
            12 -> {
                val choreographerFrameTimingManager =
                    this.b as io.sentry.android.core.internal.util.i_2

                try {
                    // Choreographer.getInstance needs a Looper on the running thread; if the call
                    // fails, the error is logged through the c operand and j keeps its previous
                    // value.
                    choreographerFrameTimingManager.j = Choreographer.getInstance()
                } catch (e: Throwable) {
                    val logger = this.c as io.sentry.android.core.q0_2
                    logger.f(
                        SentryLevel.ERROR,
                        "Error retrieving Choreographer instance. Slow and frozen frames will not be reported.",
                        e
                    )
                }
            }
            13 -> {
                val taskRunnable = this.b as androidx.activity.d_2
                val sentryOptions = this.c as SentryOptions
                // Any Throwable from the task is logged at error level and swallowed, so the
                // thread running this branch never sees it.
                try {
                    taskRunnable.run()
                } catch (e: Throwable) {
                    sentryOptions.logger.log(
                        SentryLevel.ERROR,
                        "Failed to execute task WindowRecorder.capture",
                        e
                    )
                }
            }
            14 -> {
                val taskRunnable = this.b as androidx.activity.d_2
                val sentryOptions = this.c as SentryOptions
                // Same catch-and-log pattern as branch 13, differing only in the task named in the
                // message.
                try {
                    taskRunnable.run()
                } catch (e: Throwable) {
                    sentryOptions.logger.log(
                        SentryLevel.ERROR,
                        "Failed to execute task ReplayIntegration.finalize_previous_replay",
                        e
                    )
                }
            }
            // Branches 15 to 21 each store one scope value through cache.c under a fixed file
            // name, so each new value replaces the previous file of that name.
            15 -> {
                //user.json
                val cache = this.b as io.sentry.cache.e_2
                val user = this.c as io.sentry.protocol.f0_2

                cache.c(user, "user.json")
            }
            16 -> {
                //tags.json
                val cache = this.b as io.sentry.cache.e_2
                val tags = this.c as ConcurrentHashMap<String, String>


                cache.c(tags, "tags.json")
            }
            17 -> {
                //breadcrumbs.json
                val cache = this.b as io.sentry.cache.e_2
                val breadcrumbs = this.c as y4_2

                cache.c(breadcrumbs, "breadcrumbs.json")
            }
            18 -> {
                //replay.json
                val cache = this.b as io.sentry.cache.e_2
                val replay = this.c as io.sentry.protocol.u_2

                cache.c(replay, "replay.json")
            }
            19 -> {
                val cache = this.b as io.sentry.cache.e_2
                // The cast accepts null, and null is the case that selects the other path below.
                val transactionJson = this.c as String?
                if (transactionJson == null) {
                    // A null transaction is not written; instead io.sentry.cache.a_2.a receives
                    // cache.a together with the ".scope-cache" directory name and the
                    // "transaction.json" file name.
                    io.sentry.cache.a_2.a(cache.a, ".scope-cache", "transaction.json")
                } else {
                    cache.c(transactionJson, "transaction.json")
                }
            }
            20 -> {
                val scopeContextsTask = this.c as Runnable
                val cache = this.b as io.sentry.cache.e_2
                try {
                    // Throwable is caught, so a failing serialization task is only logged through
                    // the logger of cache.a.
                    scopeContextsTask.run()
                } catch (e: Throwable) {
                    cache.a.logger.log(SentryLevel.ERROR, "Serialization task failed", e)
                }
            }
            21 -> {
                //contexts.json
                val cache = this.b as io.sentry.cache.e_2
                val contexts = this.c as io.sentry.protocol.c_2

                cache.c(contexts, "contexts.json")
            }
            22 -> {
                val fragmentManagerCallbackFragmentLifecycleCallback = this.b as u0.c_2
                val manager = this.c as LongSparseArray<*>

                u0.a_2.a(fragmentManagerCallbackFragmentLifecycleCallback, manager)
            }
            // Passing false as the second argument of jobFinished tells the scheduler not to
            // reschedule the job.
            23 -> {
                (this.b as JobInfoSchedulerService).jobFinished(this.c as JobParameters, false)
            }
            24 -> {
                (this.b as androidx.appcompat.widget.v0_2).b(this.c as Typeface?)
            }
            else -> {
                // b must be a MainActivity or the cast throws, while c may be null and is passed
                // on unchanged.
                MyFirebaseMessagingService.deliverToActivity(this.b as MainActivity, this.c as String?)
            }
        }
    }
}
