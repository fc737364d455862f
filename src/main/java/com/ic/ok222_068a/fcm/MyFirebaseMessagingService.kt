/*
 * Stores each new FCM token in MMKV under KEY_TOKEN, where FCMUtils finds it, and routes incoming
 * messages. When MainActivity.current holds an activity and the message has a non-empty route, the
 * route is delivered on the UI thread. Otherwise a notification is posted, and tapping it opens
 * MainActivity with the route extra, which handleIntent passes to deliverToActivity.
 */
package com.ic.ok222_068a.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.blankj.utilcode.util.ThreadUtils
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.ic.ok222_068a.MainActivity
import com.ic.ok222_068a.R
import com.tencent.mmkv.MMKV

/**
 * Stores new tokens; a message's route goes to the running MainActivity, or into a notification
 * that opens MainActivity with it.
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        MMKV.defaultMMKV().encode(KEY_TOKEN, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Read from the data payload; it may be null when the payload has no route.
        val route = message.data[KEY_ROUTE]
        val activity = MainActivity.current?.get()
        if (activity != null && !route.isNullOrEmpty()) {
            // onMessageReceived runs off the main thread, so delivery is posted to the UI thread.
            ThreadUtils.runOnUiThread { deliverToActivity(activity, route) }
            return
        }
        // CLEAR_TOP with NEW_TASK reuses a running MainActivity, whose onNewIntent then handles
        // the route.
        val intent = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(KEY_ROUTE, route)
        // The route's hash is the request code, so different routes get separate PendingIntents
        // and UPDATE_CURRENT refreshes the extras of the same route. A null route hashes to 0.
        val pending = PendingIntent.getActivity(
            this, route.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Without a NotificationManager, the message is dropped.
        val manager = getSystemService(NotificationManager::class.java) ?: return
        // Creating a channel that already exists does not reset the user's settings for it.
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH))
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(message.notification?.title ?: getString(R.string.app_name))
            .setContentText(message.notification?.body ?: message.data["body"] ?: "")
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        // The same route reuses its notification id, so a newer message replaces the shown one.
        manager.notify(route.hashCode(), notification)
    }

    companion object {
        const val KEY_TOKEN = "fcm_token"
        const val KEY_ROUTE = "route"
        private const val CHANNEL_ID = "push"

        @JvmStatic
        fun deliverToActivity(activity: MainActivity, route: String?) {
            // Null and empty routes never reach the activity.
            if (!route.isNullOrEmpty()) activity.onPushRoute(route)
        }
    }
}
