/*
 * Runs the app's main screen. onCreate builds an AgentWebManager around a FrameLayout that Compose
 * later embeds, registers host listeners with HostURLManager, and starts a coroutine that
 * initialises HostURLManager and loads the current host. The Compose state fields (loading,
 * checkStateText, suspendIcon and the two update infos) change only through this class's methods,
 * and MainScreen redraws the overlays from them. Deep links, OpenInstall wake-ups and push routes
 * arrive through handleIntent. A push route waits in pendingPushRoute until the JS interface
 * reports that the page has loaded. The static current reference lets the messaging service reach
 * the running activity.
 */
package com.ic.ok222_068a

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.NetworkUtils
import com.ic.ok222_068a.fcm.MyFirebaseMessagingService
import com.ic.ok222_068a.sentry.SentryUtils
import com.ic.ok222_068a.update.DialogStyle
import com.ic.ok222_068a.update.KCUpdateDialog
import com.ic.ok222_068a.update.UpdateDialog
import com.ic.ok222_068a.update.UpdateDialogBackgroundStyle
import com.ic.ok222_068a.update.UpdateInfo
import com.ic.ok222_068a.update.UpdateManager
import com.ic.ok222_068a.utils.DnsHijackDetector
import com.ic.ok222_068a.utils.HttpRequestUtils
import com.ic.ok222_068a.utils.MMKVUtils
import com.ic.ok222_068a.utils.Utils
import com.ic.ok222_068a.web.AgentWebManager
import com.just.agentweb.AgentWeb
import io.openinstall.api.OpenInstall
import io.sentry.SentryLevel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference
import java.net.URL
import kotlin.math.roundToInt

/**
 * The start: verifies the hosts, loads the winner in AgentWeb, and shows the loading screen, the
 * floating icon and the update dialogs over it.
 */
class MainActivity : ComponentActivity() {

    /**
     * Set on MainScreen's first composition so that they write kcUpdateInfo or icUpdateInfo. Until
     * then they are null, and checkLocalUpdate's invoke does nothing.
     */
    var showUpdateDialog: ((UpdateInfo) -> Unit)? = null
    var showKCUpdateDialog: ((UpdateInfo) -> Unit)? = null
    /**
     * Built in onCreate; agentWeb is then taken from this manager.
     */
    var agentWebManager: AgentWebManager? = null
    var agentWeb: AgentWeb? = null

    /**
     * Colour scheme passed to KCUpdateDialog; onCreate switches it to BLUE when the MMKV value
     * KC_STYLE is "blue".
     */
    var uiStyle by mutableStateOf(DialogStyle.RED)
    /**
     * Background passed to UpdateDialog; this class only gives it its initial value.
     */
    var uiIcStyle by mutableStateOf(UpdateDialogBackgroundStyle.DARK_BLUE)

    /** Back goes to the WebView's history only while true; while false back does nothing. */
    var enabledGoBack = true
    /**
     * When true, the next onResume clears it and hands platformCode to the page's
     * onReturnFromGame.
     */
    var returningFromGameWebview = false
    var platformCode = ""

    /**
     * Compose state with private setters: only this class changes these values, and each change
     * recomposes MainScreen.
     */
    var checkStateText by mutableStateOf("")
        private set
    var loading by mutableStateOf(true)
        private set
    var suspendIcon by mutableStateOf<Bitmap?>(null)
        private set
    var suspendJumpUrl by mutableStateOf("")
        private set
    var kcUpdateInfo by mutableStateOf<UpdateInfo?>(null)
        private set
    var icUpdateInfo by mutableStateOf<UpdateInfo?>(null)
        private set
    /**
     * Latest push route not yet sent to the page; a newer route replaces an unsent one. It is read
     * and written only inside synchronized(this).
     */
    private var pendingPushRoute: String? = null
    /**
     * Created before AgentWebManager and setContent, which both use it; the AndroidView factory
     * returns this same view.
     */
    private lateinit var webContainer: FrameLayout
    /**
     * Lazy, so the UpdateManager is built only when an update check or dialog first needs it.
     */
    private val updateManager by lazy { UpdateManager(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Published first, so a push that arrives during the rest of onCreate can already find
        // this activity.
        current = WeakReference(this)
        if (MMKVUtils.getString("KC_STYLE") == "blue") uiStyle = DialogStyle.BLUE
        webContainer = FrameLayout(this)
        // The callback hides the loading overlay; AgentWebManager decides when it runs.
        agentWebManager = AgentWebManager(this, webContainer).also { it.initializeAgentWeb { hideLoading() } }
        agentWeb = agentWebManager?.getAgentWeb()

        HostURLManager.setVerificationFallbackListener(HostVerificationFallback(this))
        // runOnUiThread keeps the WebView load on the main thread, whatever thread calls the
        // listener.
        HostURLManager.hostChangeListener = { host -> runOnUiThread { agentWebManager?.loadHostAndClearHistory(host) } }
        // handleIntent covers the launching intent here; onNewIntent covers later ones.
        handleIntent(intent)
        // Restores the floating icon and its target from MMKV. Empty stored values are skipped, so
        // no icon is drawn.
        MMKVUtils.getString("SUSPEND_ICON_URL").takeIf { it.isNotEmpty() }?.let { onSuspendIconUrlChanged(it) }
        MMKVUtils.getString("SUSPEND_JUMP_URL").takeIf { it.isNotEmpty() }?.let { onSuspendJumpUrlChanged(it) }

        onBackPressedDispatcher.addCallback(this) {
            // When enabledGoBack is false, back is swallowed. Otherwise the activity finishes when
            // goBack returns false, or when the manager is null.
            if (enabledGoBack && agentWebManager?.goBack() != true) finish()
        }
        setContent { MainScreen() }

        // Started after setContent, so the loading overlay is in place while HostURLManager.init
        // runs.
        lifecycleScope.launch {
            HostURLManager.init(this@MainActivity)
            // The page is told the app's init state only after HostURLManager.init has returned.
            agentWebManager?.getJSInterface()?.callAppInitState()
            val host = HostURLManager.getCurrentHost(this@MainActivity)
            // Unverified hosts load only offline; otherwise the fallback listener has taken over.
            if (!host.isNullOrEmpty() && (HostURLManager.isVerify || !NetworkUtils.isConnected())) {
                agentWebManager?.loadHostAndClearHistory(host)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return the new intent, not the one that created
        // the activity.
        setIntent(intent)
        handleIntent(intent)
    }

    /** Deep links of the app's scheme, OpenInstall wake-up data and push routes. */
    private fun handleIntent(intent: Intent?) {
        val link = intent?.data
        // Only links with the app's own scheme are stored, and they are stored under both keys.
        if (link != null && link.scheme == getString(R.string.app_scheme)) {
            MMKVUtils.putString("SCHEME_INFO", link.toString())
            MMKVUtils.putString("SCHEME_INFO_WEB", link.toString())
        }
        if (intent != null) OpenInstall.getInstance().getWakeUp(intent, WakeUpDataCallback())
        // A null or empty route extra is ignored by deliverToActivity.
        MyFirebaseMessagingService.deliverToActivity(this, intent?.getStringExtra(MyFirebaseMessagingService.KEY_ROUTE))
    }

    override fun onResume() {
        super.onResume()
        agentWebManager?.onResume()
        if (returningFromGameWebview) {
            returningFromGameWebview = false
            // Single quotes are escaped so platformCode stays inside the JS string literal. The
            // guards turn the call into a no-op when the page lacks the bridge or the handler.
            loadjsCall("javascript:window.androidBridge && window.androidBridge.onReturnFromGame && window.androidBridge.onReturnFromGame('${platformCode.replace("'", "\\'")}')")
        }
    }

    override fun onPause() {
        // The WebView is paused before super.onPause.
        agentWebManager?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // The reference is cleared only if it still points to this instance, so a newer activity
        // that registered itself stays registered.
        if (current?.get() === this) current = null
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards every result to the manager, which handles the file-chooser results.
        agentWebManager?.handleFileUploadResult(requestCode, resultCode, data)
    }

    fun setCheckState(state: String) {
        checkStateText = state
    }

    fun showLoading() {
        loading = true
    }

    fun hideLoading() {
        loading = false
    }

    fun loadjsCall(js: String) {
        // Posted to the UI thread, so callers on any thread may use it.
        runOnUiThread { agentWebManager?.loadJavaScript(js) }
    }

    fun onWebContentLoaded() {
        hideLoading()
    }

    fun onPushRoute(route: String) {
        // Stored first, so a route that arrives before the page has loaded is kept until a later
        // tryFlushPushRoute call.
        synchronized(this) { pendingPushRoute = route }
        tryFlushPushRoute()
    }

    /** Hands the pending push route to the page once, after the page has loaded. */
    fun tryFlushPushRoute() {
        // The route is taken and cleared under the lock, so two concurrent calls cannot both send
        // it. A return inside the block leaves the whole method.
        val route = synchronized(this) {
            val route = pendingPushRoute ?: return
            if (agentWebManager?.getJSInterface()?.getWebLoadComplete() != true) return
            pendingPushRoute = null
            route
        }
        // Backslashes are escaped before quotes, so the backslash added for a quote is not
        // doubled. For example, it's becomes it\'s and a\b becomes a\\b.
        loadjsCall("javascript:window.androidBridge && window.androidBridge.onPushRoute && window.androidBridge.onPushRoute('${route.replace("\\", "\\\\").replace("'", "\\'")}')")
    }

    fun onSuspendIconUrlChanged(url: String) {
        // An empty URL removes the icon at once, with no download.
        if (url.isEmpty()) {
            suspendIcon = null
            return
        }
        lifecycleScope.launch {
            suspendIcon = withContext(Dispatchers.IO) {
                try {
                    // http and https URLs are downloaded on IO; anything else is decoded as
                    // Base64. A failure, or a stream BitmapFactory cannot decode, leaves
                    // suspendIcon null, which hides the icon.
                    if (url.startsWith("http")) URL(url).openStream().use { BitmapFactory.decodeStream(it) } else Utils.base64ToBitmap(url)
                } catch (e: Exception) {
                    LogUtils.w("MainActivity", "floating icon failed: ${e.message}")
                    null
                }
            }
        }
    }

    fun onSuspendJumpUrlChanged(url: String) {
        suspendJumpUrl = url
    }

    /** All hosts are down: checks the network and the hosts' DNS, reports it, shows the error page. */
    fun startDnsHijackDetectionAndNetworkVerification() {
        lifecycleScope.launch {
            val connected = NetworkUtils.isConnected()
            // Hosts come from the keys of HostURLManager.hosts; a null map gives an empty list.
            val hosts = HostURLManager.hosts?.keys?.toList() ?: emptyList()
            // The DNS check runs only when the network is connected; offline, the reported host is
            // null.
            val usable = if (connected) DnsHijackDetector.detectDnsHijack(this@MainActivity, hosts) else null
            SentryUtils.reportDomainStage(
                "network_verification",
                "network connected=$connected, first host with sound DNS=${SentryUtils.sanitizeUrl(usable)}",
                level = SentryLevel.WARNING
            )
            // Whatever the result, the overlay is hidden and the error page is shown.
            hideLoading()
            agentWebManager?.showMainFrameError()
        }
    }

    /** Asks the verified update domain for update info; shows the dialog when it is newer. */
    suspend fun checkLocalUpdate(url: String) {
        val body = withContext(Dispatchers.IO) {
            // The path is appended as is, so url must end with a slash. A failed or non-successful
            // response gives a null body.
            HttpRequestUtils.get(this@MainActivity, url + "api/app/update", 10000L)?.takeIf { it.isSuccessful }?.body
        }
        // Malformed JSON gives null and is treated like a missing update.
        val info = try {
            body?.let { UpdateInfo.fromJson(it) }
        } catch (e: Exception) {
            null
        }
        val installed = packageManager.getPackageInfo(packageName, 0).versionCode
        // With no update info, or no update per UpdateManager.checkUpdate, the network check runs,
        // and that ends on the error page.
        if (info == null || !updateManager.checkUpdate(info, installed)) {
            startDnsHijackDetectionAndNetworkVerification()
            return
        }
        hideLoading()
        // App.fromK chooses the KC dialog over the IC dialog; both callbacks only set state that
        // MainScreen draws.
        if (App.fromK) showKCUpdateDialog?.invoke(info) else showUpdateDialog?.invoke(info)
    }

    @Composable
    private fun MainScreen() {
        // Keyed on Unit, so the callbacks are set once when MainScreen enters composition, and
        // UpdateDialogDisposer is returned as the effect's dispose result.
        DisposableEffect(Unit) {
            showKCUpdateDialog = { kcUpdateInfo = it }
            showUpdateDialog = { icUpdateInfo = it }
            UpdateDialogDisposer(this@MainActivity)
        }
        DisposableEffect(Unit) { WebViewDisposer(this@MainActivity) }
        // Later children draw on top: the WebView, the floating icon, the loading overlay, then
        // the update dialogs. The overlay therefore hides the icon while loading is true.
        Box(Modifier.fillMaxSize()) {
            AndroidView(factory = { webContainer }, modifier = Modifier.fillMaxSize())
            FloatingIcon()
            if (loading) {
                Box(Modifier.fillMaxSize().background(colorResource(R.color.status_bar_color)), contentAlignment = Alignment.Center) {
                    Image(painterResource(R.mipmap.ic_launcher), contentDescription = null, modifier = Modifier.size(72.dp))
                    Text(checkStateText, color = Color.White, modifier = Modifier.padding(top = 120.dp))
                }
            }
            // Dismissing sets the info back to null, which removes the dialog. Both dialogs read
            // the same UpdateManager download state.
            kcUpdateInfo?.let { info ->
                KCUpdateDialog(
                    updateInfo = info,
                    onDismissRequest = { kcUpdateInfo = null },
                    onConfirm = { updateManager.confirm(lifecycleScope, info) },
                    downloadState = updateManager.stateFor(info),
                    progressValue = updateManager.progressValue,
                    downloadedSize = updateManager.downloadedSize,
                    totalSize = updateManager.totalSize,
                    style = uiStyle
                )
            }
            icUpdateInfo?.let { info ->
                UpdateDialog(
                    updateInfo = info,
                    onDismissRequest = { icUpdateInfo = null },
                    onConfirm = { updateManager.confirm(lifecycleScope, info) },
                    downloadState = updateManager.stateFor(info),
                    progressValue = updateManager.progressValue,
                    downloadedSize = updateManager.downloadedSize,
                    totalSize = updateManager.totalSize,
                    style = uiIcStyle
                )
            }
        }
    }

    /** The floating icon at the right edge: it drags vertically and opens its jump URL. */
    @Composable
    private fun FloatingIcon() {
        // With no bitmap, nothing is composed, and the drag state below is not created.
        val icon = suspendIcon ?: return
        // Icon height in pixels, passed with the container height to the drag handler.
        val iconHeightPx = with(LocalDensity.current) { 56.dp.roundToPx() }
        val containerHeight = remember { mutableStateOf(0f) }
        // Remembered across recompositions. It starts at 0, so the icon first sits vertically
        // centred at the right edge.
        val offsetY = remember { mutableStateOf(0f) }
        Box(Modifier.fillMaxSize().onSizeChanged { containerHeight.value = it.height.toFloat() }) {
            Image(
                bitmap = icon.asImageBitmap(),
                contentDescription = "Floating icon",
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .offset { IntOffset(0, offsetY.value.roundToInt()) }
                    .size(56.dp)
                    .pointerInput(Unit) { FloatingIconOffsetCoroutine(iconHeightPx, containerHeight, offsetY).run(this) }
                    .clickable { if (suspendJumpUrl.isNotEmpty()) agentWebManager?.loadUrl(suspendJumpUrl) }
            )
        }
    }

    companion object {
        /** The created activity, for pushes that arrive while it runs. */
        @Volatile
        var current: WeakReference<MainActivity>? = null
    }
}
