package com.ic.ok222_068a

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import backend.BackendStub
import com.ic.ok222_068a.web.JSInterfaceManager
import com.tencent.mmkv.MMKV
import org.robolectric.Shadows.shadowOf

/** Backends on this machine for a test, and a wait that lets the main looper run. */
object TestSupport {

    private val running = mutableListOf<BackendStub>()
    private val activities = mutableListOf<org.robolectric.android.controller.ActivityController<MainActivity>>()

    /** Starts MainActivity through its lifecycle; [reset] ends it. */
    fun launch(intent: android.content.Intent? = null): MainActivity {
        val controller = org.robolectric.Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        activities += controller
        return controller.get()
    }

    /** Starts the backend stand-in on port 443 of each loopback address. */
    fun backends(vararg addresses: String) {
        addresses.forEach { running += BackendStub.start(it, 443) }
    }

    /** Stops the backends and clears what the app keeps between runs. */
    fun reset() {
        activities.forEach { runCatching { it.pause().stop().destroy() } }
        activities.clear()
        running.forEach { it.stop() }
        running.clear()
        HostURLManager.resetForTest()
        HostURLManager.hostChangeListener = null
        MMKV.defaultMMKV().clear()
    }

    /** Runs the main looper until [condition] holds; fails after [timeoutMs]. */
    fun waitUntil(timeoutMs: Long = 20000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            // Advancing the clock lets Compose draw the frames it waits for.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /** The text of the latest toast (ToastUtils shows its text in a view of its own). */
    fun toastText(): String? {
        fun find(view: View?): String? = when (view) {
            is android.widget.TextView -> view.text.toString()
            is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        val toast = org.robolectric.shadows.ShadowToast.getLatestToast() ?: return null
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast() ?: find(toast.view)
    }

    fun webView(activity: MainActivity): WebView = activity.agentWebManager!!.getWebView()!!

    /** The bridge object that MainActivity's AgentWebManager added to the WebView. */
    fun bridge(activity: MainActivity): JSInterfaceManager.JSInterface =
        shadowOf(webView(activity)).getJavascriptInterface("AndroidJS") as JSInterfaceManager.JSInterface

    /** A request of the main frame, or of a sub-resource. */
    fun request(url: String, mainFrame: Boolean = true): WebResourceRequest = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    /** The texts that Compose shows under [view], after the main looper has run. */
    fun texts(view: View): List<String> {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        val out = mutableListOf<String>()
        fun collect(node: SemanticsNode) {
            if (SemanticsProperties.Text in node.config) node.config[SemanticsProperties.Text].forEach { out += it.text }
            if (SemanticsProperties.ContentDescription in node.config) out += node.config[SemanticsProperties.ContentDescription]
            node.children.forEach { collect(it) }
        }
        if (view is ViewRootForTest) collect(view.semanticsOwner.unmergedRootSemanticsNode)
        if (view is ViewGroup) (0 until view.childCount).forEach { out += texts(view.getChildAt(it)) }
        return out
    }
}
