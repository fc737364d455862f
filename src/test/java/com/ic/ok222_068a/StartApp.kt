package com.ic.ok222_068a

import android.graphics.Bitmap
import android.graphics.Canvas
import com.ic.ok222_068a.utils.MMKVUtils
import com.ic.ok222_068a.web.JSInterfaceManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as Android would, with Robolectric as the host and the backend stand-in on
 * 127.0.0.1-3: `mvn -B -ntp test -Dtest=StartApp`. The host's part is only what a device does: it
 * creates App and runs MainActivity through its lifecycle; as the WebView it reports the page
 * finished and runs the page's call `AndroidJS.webLoadComplete()`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        TestSupport.backends("127.0.0.1", "127.0.0.2", "127.0.0.3")
        try {
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            val activity = controller.get()
            println("shown while checking: ${TestSupport.texts(activity.window.decorView)}")
            val webView = activity.agentWebManager!!.getWebView()!!
            TestSupport.waitUntil { shadowOf(webView).lastLoadedUrl != null }
            val url = shadowOf(webView).lastLoadedUrl
            println("WebView loads:        $url")
            println("CURRENT_URL:          ${MMKVUtils.getString("CURRENT_URL")}")

            shadowOf(webView).webViewClient.onPageFinished(webView, url)
            (shadowOf(webView).getJavascriptInterface("AndroidJS") as JSInterfaceManager.JSInterface).webLoadComplete()
            shadowOf(android.os.Looper.getMainLooper()).idle()
            println("shown after loading:  ${TestSupport.texts(activity.window.decorView)}")

            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val png = File("target/app-screen.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen:               ${png.absolutePath}")
            controller.pause().stop().destroy()
        } finally {
            TestSupport.reset()
        }
    }
}
