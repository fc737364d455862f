/*
 * Fetches the FCM token and passes the callback either that token or the one stored earlier.
 */
package com.ic.ok222_068a.fcm

import com.blankj.utilcode.util.LogUtils
import com.google.firebase.messaging.FirebaseMessaging
import com.tencent.mmkv.MMKV

object FCMUtils {

    /** Fetches the FCM token and stores it; when that fails, hands on the stored one (or null). */
    fun getToken(callback: (String?) -> Unit) {
        try {
            // The callback runs when the task completes, which may be after getToken has returned.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful && !task.result.isNullOrEmpty()) {
                    MMKV.defaultMMKV().encode(MyFirebaseMessagingService.KEY_TOKEN, task.result)
                    callback(task.result)
                } else {
                    LogUtils.w("FCMUtils", "getToken failed", task.exception)
                    // On failure, the stored KEY_TOKEN is passed on; this is null if nothing was
                    // ever stored.
                    callback(MMKV.defaultMMKV().decodeString(MyFirebaseMessagingService.KEY_TOKEN))
                }
            }
        } catch (e: Exception) {
            LogUtils.e("FCMUtils", "getToken failed", e)
            callback(MMKV.defaultMMKV().decodeString(MyFirebaseMessagingService.KEY_TOKEN))
        }
    }
}
