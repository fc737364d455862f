/*
 * Drives the JS bridge, the FCM service and the sign-in flows of a launched MainActivity, and
 * checks what reaches the page through evaluateJavascript. Pushes enter through onMessageReceived
 * with a "route" data entry. Results are read back as the last script the WebView evaluated, so
 * each test runs the main looper with idle or waitUntil before reading it. Sign-in screens are
 * answered with receiveResult on the intent the activity started for a result.
 */
package com.ic.ok222_068a

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.firebase.messaging.RemoteMessage
import com.ic.ok222_068a.fcm.MyFirebaseMessagingService
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushAndSignInTest {

    @After
    fun tearDown() = TestSupport.reset()

    private fun idle() = shadowOf(android.os.Looper.getMainLooper()).idle()

    /**
     * Returns "" instead of null when nothing has been evaluated yet, so the contains checks need
     * no null guard.
     */
    private fun lastJs(activity: MainActivity): String = shadowOf(TestSupport.webView(activity)).lastEvaluatedJavascript ?: ""

    private fun push(route: String) =
        Robolectric.setupService(MyFirebaseMessagingService::class.java)
            .onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").addData("route", route).build())

    @Test
    fun aPushRouteReachesThePageOnceAfterItHasLoaded() {
        val activity = TestSupport.launch()
        val js = TestSupport.bridge(activity)
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onNewToken("token-1")
        assertEquals("token-1", js.getFcmToken())

        push("/promo/7")
        idle()
        // A route that arrives before webLoadComplete is held back rather than evaluated into a
        // page still loading.
        assertFalse(lastJs(activity).contains("onPushRoute"))
        js.webLoadComplete()
        idle()
        assertTrue(lastJs(activity).contains("onPushRoute('/promo/7')"))
        // After a marker script and a second webLoadComplete, the last script is still "marker",
        // which shows the held route is delivered only once.
        TestSupport.webView(activity).evaluateJavascript("marker", null)
        js.webLoadComplete()
        idle()
        assertEquals("marker", lastJs(activity))
    }

    @Test
    fun aPushWithNoRunningActivityBecomesANotificationThatOpensIt() {
        push("/vip")
        push("")
        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        // Each notification's content intent is keyed by its "route" extra, so each push can be
        // opened on its own; the empty-route push is keyed under "".
        val opens = shadowOf(manager).allNotifications.map { shadowOf(it.contentIntent).savedIntent }.associateBy { it.getStringExtra("route") }
        assertEquals(MainActivity::class.java.name, opens["/vip"]!!.component!!.className)

        // An empty route reaches the page as no route at all.
        listOf("/vip" to "onPushRoute('/vip')", "" to null).forEach { (route, js) ->
            val activity = TestSupport.launch(opens[route])
            TestSupport.bridge(activity).webLoadComplete()
            idle()
            // The regex picks the onPushRoute call out of the last script; for the empty route
            // find returns null, which matches the expected null.
            assertEquals(js, Regex("onPushRoute\\('[^']*'\\)").find(lastJs(activity))?.value)
        }
    }

    @Test
    fun requestFcmTokenCallsThePagesCallback() {
        val activity = TestSupport.launch()
        MMKV.defaultMMKV().encode("fcm_token", "token-2")
        TestSupport.bridge(activity).requestFcmToken("onToken")
        // The callback is evaluated asynchronously, so the test waits until the stored token shows
        // up in the script.
        TestSupport.waitUntil { lastJs(activity).contains("'token-2'") }
        assertTrue(lastJs(activity).contains("window.androidBridge[\"onToken\"]"))
    }

    @Test
    fun aDeepLinkIsStoredAndItsInviteCodeKept() {
        val link = "ok222://open?channelCode=INV7&page=vip"
        val activity = TestSupport.launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        val js = TestSupport.bridge(activity)
        TestSupport.waitUntil { js.getInviteCode() == "INV7" }
        assertEquals(link, js.getSchemeInfo())
        // getSchemeInfoAll hands the link out once and returns "" after that, while getSchemeInfo
        // keeps returning it.
        assertEquals(link, js.getSchemeInfoAll())
        assertEquals("", js.getSchemeInfoAll())
        assertEquals(link, js.getSchemeInfo())
        // The wake-up counted the channel already.
        assertEquals("", js.preInviteCode())
    }

    @Test
    fun installParamsAreAskedForUntilAChannelCodeComes() {
        val activity = TestSupport.launch()
        val js = TestSupport.bridge(activity)
        // "0" means no channel code is known yet; the lookup it starts finds nothing in the
        // "openinstall" preferences, so getInviteCode stays "".
        assertEquals("0", js.preInviteCode())
        idle()
        assertEquals("", js.getInviteCode())
        // No channel code came back, so the next call asks again.
        activity.getSharedPreferences("openinstall", Context.MODE_PRIVATE).edit().putString("channelCode", "INV9").commit()
        assertEquals("0", js.preInviteCode())
        TestSupport.waitUntil { js.getInviteCode() == "INV9" }
        assertEquals("", js.preInviteCode())
    }

    @Test
    fun attributionIdsStayEmptyWithoutSdkKeys() {
        val js = TestSupport.bridge(TestSupport.launch())
        js.setCustomerUserId("user-1")
        assertEquals("", js.getAppsFlyerUID())
        assertEquals("", js.getAppsAdjustUID())
    }

    @Test
    fun lineSignInReportsSuccessAndFailureToThePage() {
        val activity = TestSupport.launch()
        val js = TestSupport.bridge(activity)
        js.startLineLogin("")
        idle()
        // An empty channel id fails at once, before any login screen starts, and reports false
        // with an empty second argument.
        assertEquals("javascript:window.androidBridge.callLineData(false, )", lastJs(activity))

        js.startLineLogin("1650000000")
        val login = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("com.linecorp.linesdk.stub.LOGIN", login.action)
        // The result carries the requested channelId; access_token and user_id are expected back
        // as accessToken and userId in the JSON passed to callLineData.
        val result = Intent().putExtra("channelId", "1650000000").putExtra("access_token", "at-1")
            .putExtra("user_id", "U1").putExtra("display_name", "Ann")
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, result)
        TestSupport.waitUntil { lastJs(activity).contains("callLineData(true") }
        assertTrue(lastJs(activity).contains("\"accessToken\":\"at-1\"") && lastJs(activity).contains("\"userId\":\"U1\""))

        js.startLineLogin("1650000000")
        // A cancelled login with no data reports the same failure script as the empty channel id.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals("javascript:window.androidBridge.callLineData(false, )", lastJs(activity))
    }

    @Test
    fun googleSignInNeedsAClientIdAndReportsACancelToThePage() {
        val activity = TestSupport.launch()
        val js = TestSupport.bridge(activity)
        // An empty client id is refused with false, while a non-empty one returns true and starts
        // the account picker.
        assertFalse(js.startGoogleLogin(""))
        assertTrue(js.startGoogleLogin("1234-web.apps.googleusercontent.com"))
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals("javascript:window.androidBridge.onLoginByAndroid('')", lastJs(activity))
        // After a cancel the page gets an empty string, and no "google_account" entry is written
        // to the "mmkv.default" preferences.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("mmkv.default", Context.MODE_PRIVATE).getString("google_account", null) == null)
    }
}
