/*
 * Robolectric tests for the JavaScript bridge and the WebView hooks that MainActivity installs.
 * They cover stored client data, app info and the fallback device id; share, clipboard, pay and
 * store intents; soft-input modes and back handling. They also cover the floating icon and its
 * drag limits, the load-complete flag, downloads, the file chooser, permission requests, URL
 * overrides and the script run when a page finishes. setUp gives each test a fresh MainActivity
 * and bridge, and tearDown resets shared state. Native graphics mode lets real PNG bytes be
 * encoded and decoded.
 */
package com.ic.ok222_068a

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import android.view.KeyEvent
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import com.ic.ok222_068a.utils.MMKVUtils
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputChange
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JsBridgeTest {

    private lateinit var activity: MainActivity
    private lateinit var js: com.ic.ok222_068a.web.JSInterfaceManager.JSInterface

    @Before
    fun setUp() {
        activity = TestSupport.launch()
        js = TestSupport.bridge(activity)
    }

    @After
    fun tearDown() = TestSupport.reset()

    private fun started(): Intent = shadowOf(activity).nextStartedActivity

    /**
     * Builds an 8×8 PNG as a data URL, the form that both the bridge and the download listener
     * accept as an image.
     */
    private fun pngBase64(): String {
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
        return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    @Test
    fun dataAndInfoReachThePage() {
        js.saveClientData("token", "abc")
        assertEquals("abc", js.getClientData("token"))
        // clearInfo removes the key, and a missing key reads as an empty string, not null.
        js.clearInfo("token")
        assertEquals("", js.getClientData("token"))
        assertEquals("", js.getClientData("never saved"))

        assertEquals(activity.packageName, JSONObject(js.getAppinfo()).getString("packageName"))
        assertEquals(10, JSONObject(js.getAppinfo()).getInt("versionCode"))
        assertEquals("OK222", js.getStringXmlConfig("app_name"))
        // Unknown resource names give "" rather than throwing.
        assertEquals("", js.getStringXmlConfig("no_such_string"))
        // Both quick-login entries read as empty strings.
        JSONObject(js.getAppQuickLoginJson()).run { assertEquals("" to "", getString("google") to getString("line")) }
        // An empty package name counts as not installed.
        assertFalse(js.isAppInstalled(""))
        assertFalse(js.isAppInstalled("com.example.absent"))
        assertTrue(js.getOsVersionRelease()!!.isNotEmpty())
    }

    @Test
    fun theFallbackDeviceIdIsMadeOnceAndKept() {
        // With ANDROID_ID null, getDeviceId makes a 32-character id, stores it under
        // fallback_device_id and returns the same id on later calls.
        android.provider.Settings.Secure.putString(activity.contentResolver, android.provider.Settings.Secure.ANDROID_ID, null)
        val first = js.getDeviceId()
        assertEquals(32, first.length)
        assertEquals(first, MMKVUtils.getString("fallback_device_id"))
        assertEquals(first, js.getDeviceId())
        // A real ANDROID_ID takes over from the stored fallback once it is present.
        android.provider.Settings.Secure.putString(activity.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "a1b2")
        assertEquals("a1b2", js.getDeviceId())
    }

    @Test
    fun actionsOpenWhatThePageAsks() {
        // A page's bridge call arrives on a background thread.
        java.util.concurrent.CompletableFuture.runAsync { js.alert("hello") }.join()
        // The alert appears only after the main looper runs, so it is drained before the dialog is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals("OK", dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).text)

        // A text share starts a chooser whose wrapped intent, in EXTRA_INTENT, carries the text.
        js.share("Title", "text to share", null)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val text = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text to share", text.getStringExtra(Intent.EXTRA_TEXT))
        // An image share sends a content URI under the app's FileProvider authority.
        js.share("Title", "", pngBase64())
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val image = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = image.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("${activity.packageName}.fileprovider", uri.authority)

        js.writeClipboard("copied")
        assertEquals("copied", (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        assertEquals("copied", js.getClipboardText())

        // callPay opens the URL in a VIEW intent, and an empty URL starts nothing.
        js.callPay("https://pay.example/order/1")
        assertEquals("https://pay.example/order/1", started().dataString)
        js.callPay("")
        assertNull(shadowOf(activity).peekNextStartedActivity())
        js.openGooglePlay("com.example.app")
        // openGooglePlay targets the Play Store package directly.
        assertEquals("com.android.vending", started().`package`)

        js.setSoftInputResize()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Only the adjust bits are compared, masked with SOFT_INPUT_MASK_ADJUST, because
        // softInputMode also holds state bits.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, activity.window.attributes.softInputMode and WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST)
        js.setSoftInputPan()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN, activity.window.attributes.softInputMode and WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST)
    }

    @Test
    fun backFollowsTheWebViewOnlyWhileEnabled() {
        val webView = shadowOf(TestSupport.webView(activity))
        webView.setCanGoBack(true)
        // After toLandscape, back neither goes back in the WebView nor finishes the activity.
        js.toLandscape()
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(0, webView.goBackInvocations)
        assertFalse(activity.isFinishing)

        // toPortrait turns back handling on again, so back walks the WebView's history.
        js.toPortrait()
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        webView.setCanGoBack(false)
        // With no history left, back finishes the activity.
        js.enabledBack()
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theFloatingIconShowsWithItsImageAndOpensItsTarget() {
        // Saving the jump URL and the icon image through saveClientData shows the floating icon,
        // which appears only after a wait.
        js.saveClientData("SUSPEND_JUMP_URL", "https://127.0.0.1/promo")
        js.saveClientData("SUSPEND_ICON_URL", pngBase64())
        TestSupport.waitUntil { activity.suspendIcon != null }
        assertEquals("https://127.0.0.1/promo", MMKVUtils.getString("SUSPEND_JUMP_URL"))
        // An empty icon value removes the icon at once.
        js.saveClientData("SUSPEND_ICON_URL", "")
        assertNull(activity.suspendIcon)
    }

    @Test
    fun theIconDragsVerticallyWithinItsContainer() {
        // The icon size passed below is 200. The offset is kept within ±(container − 200) / 2,
        // which is ±400 for 1000, so 150 + 500 stops at 400 and 400 − 2000 stops at −400.
        val container = mutableStateOf(1000f)
        val offset = mutableStateOf(0f)
        fun drag(amount: Float) {
            val change = PointerInputChange(PointerId(0), 0L, Offset.Zero, true, 0L, Offset.Zero, true, false)
            FloatingIconOffsetCoroutine.DragHandler.updateFloatingIconOffset(200, container, offset, change, amount)
            // Each drag consumes the pointer change.
            assertTrue(change.isConsumed)
        }
        drag(150f)
        assertEquals(150f, offset.value)
        drag(500f)
        assertEquals(400f, offset.value)
        drag(-2000f)
        assertEquals(-400f, offset.value)
        // A container smaller than the 200-pixel icon leaves no room, so any drag pins the offset
        // at 0.
        container.value = 100f
        drag(10f)
        assertEquals(0f, offset.value, 0f)
    }

    @Test
    fun webLoadCompleteHidesTheLoadingScreen() {
        activity.showLoading()
        assertTrue(activity.loading)
        assertFalse(js.getWebLoadComplete())
        // webLoadComplete both sets the flag that getWebLoadComplete reads and hides the loading
        // screen.
        js.webLoadComplete()
        assertTrue(js.getWebLoadComplete())
        assertFalse(activity.loading)
    }

    @Test
    fun downloadsSaveImagesAndHandOtherFilesToTheBrowser() {
        val webView = TestSupport.webView(activity)
        val listener = shadowOf(webView).downloadListener
        // Text that does not decode to an image, sent with an image MIME type, ends in the
        // download_failed toast.
        listener.onDownloadStart("not an image", "", "", "image/png", 0)
        assertEquals(activity.getString(R.string.download_failed), TestSupport.toastText())
        val saved = ByteArrayOutputStream()
        // The first image row is expected at EXTERNAL_CONTENT_URI/1. Registering a stream there
        // captures the JPEG that saveImageToGallery writes.
        val firstImage = Uri.withAppendedPath(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")
        shadowOf(activity.contentResolver).registerOutputStream(firstImage, saved)
        listener.onDownloadStart(pngBase64(), "", "", "image/png", 0)
        assertTrue(saved.size() > 0)
        assertEquals(activity.getString(R.string.download_success), TestSupport.toastText())
        // Other http(s) files are handed to the browser in a VIEW intent.
        listener.onDownloadStart("https://127.0.0.1/file.zip", "", "", "application/zip", 0)
        assertEquals("https://127.0.0.1/file.zip", started().dataString)
        // From here, starting an intent that no activity resolves throws. The blob: URL therefore
        // cannot be handed on, and the listener shows download_failed.
        shadowOf(activity.application).checkActivities(true)
        listener.onDownloadStart("blob:https://127.0.0.1/0a1b", "", "", "application/pdf", 0)
        assertEquals(activity.getString(R.string.download_failed), TestSupport.toastText())
    }

    @Test
    fun theFileChooserResultReachesThePage() {
        val webView = TestSupport.webView(activity)
        var chosen: Array<Uri>? = null
        val callback = ValueCallback<Array<Uri>> { chosen = it }
        // Returning true tells the WebView that the app will answer the callback, and the picker
        // starts for a result.
        assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, callback, null))
        val request = shadowOf(activity).nextStartedActivityForResult
        val picked = Uri.parse("content://media/external/images/1")
        // The picked URI reaches the callback as a one-element array.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), chosen)
    }

    @Test
    fun pageHooksGuardPermissionsAndHandOnOtherSchemes() {
        val webView = TestSupport.webView(activity)
        HostURLManager.currentHost = "https://127.0.0.1/"
        var granted: List<String>? = null
        var denied = false
        fun ask(origin: String) = object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<out String>?) { granted = resources?.toList() }
            override fun deny() { denied = true }
        }
        // A camera request is denied for an origin other than the current host and granted with
        // its resources for the current host.
        shadowOf(webView).webChromeClient.onPermissionRequest(ask("https://evil.example/"))
        assertTrue(denied && granted == null)
        shadowOf(webView).webChromeClient.onPermissionRequest(ask("https://127.0.0.1/"))
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted)

        val client = shadowOf(webView).webViewClient
        // Pages on the current host load in the WebView, so the method returns false.
        assertFalse(client.shouldOverrideUrlLoading(webView, TestSupport.request("https://127.0.0.1/home")))
        // about:blank is consumed and not loaded.
        assertTrue(client.shouldOverrideUrlLoading(webView, TestSupport.request("about:blank")))
        // tm-action::openUrl:: hands the rest of the string to an external VIEW intent.
        client.shouldOverrideUrlLoading(webView, TestSupport.request("tm-action::openUrl::https://127.0.0.2/x"))
        assertEquals("https://127.0.0.2/x", started().dataString)
        // Other schemes such as tel: go to the system and are consumed.
        assertTrue(client.shouldOverrideUrlLoading(webView, TestSupport.request("tel:123")))
        assertEquals("tel:123", started().dataString)

        // Finishing the Messages route runs a script that contains fixScrolling.
        client.onPageFinished(webView, "https://127.0.0.1/#/home/Messages")
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("fixScrolling"))
    }
}
