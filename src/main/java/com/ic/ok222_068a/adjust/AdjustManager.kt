/*
 * Starts the Adjust SDK with the app token from resources in the production environment. It then
 * forwards every activity's resume and pause to the SDK and caches the device id that the SDK
 * reports.
 */
package com.ic.ok222_068a.adjust

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.blankj.utilcode.util.LogUtils
import com.ic.ok222_068a.R

/**
 * Adjust attribution; a blank `adjustAppToken` skips the SDK.
 */
object AdjustManager {

    private const val TAG = "AdjustManager"

    /**
     * Written from the SDK's callback and read by getAdid on any thread.
     */
    @Volatile
    private var adid = ""

    fun init(application: Application) {
        val token = application.getString(R.string.adjustAppToken).trim()
        // With no token, neither the SDK nor the lifecycle callbacks are set up, and adid stays
        // "".
        if (token.isBlank()) {
            LogUtils.d(TAG, "adjustAppToken is blank, skip init")
            return
        }
        Adjust.initSdk(AdjustConfig(application, token, AdjustConfig.ENVIRONMENT_PRODUCTION))
        // Registered on the Application, so resumes and pauses of all activities reach Adjust.
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) = Adjust.onResume()
            override fun onActivityPaused(activity: Activity) = Adjust.onPause()
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        // A null id is stored as "", so getAdid returns a non-null string.
        Adjust.getAdid { id -> adid = id ?: "" }
    }

    /** The Adjust device id once the SDK has one, else "". */
    fun getAdid(): String = adid
}
