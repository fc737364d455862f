/*
 * Hosts an AgentWeb WebView inside the activity's root layout and handles page loading, the
 * JavaScript bridge, downloads, file uploads and recovery from main-frame errors.
 * initializeAgentWeb must run first, because every other method reaches the WebView through
 * agentWeb with safe calls and does nothing while it is null. When a main-frame network, HTTP or
 * certificate error occurs, the WebViewClient asks HostURLManager for the next host and loads it
 * through loadHostAndClearHistory. That call sets pendingClearHistoryForUrl, and onPageFinished
 * clears the back history once that host finishes loading. When no host is left, the failure is
 * reported to Sentry and the library's error container is shown; its retry button runs
 * HostURLManager.init again.
 */
package com.ic.ok222_068a.web

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.net.toUri
import androidx.lifecycle.lifecycleScope

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.ToastUtils
import com.ic.ok222_068a.HostURLManager
import com.ic.ok222_068a.MainActivity
import com.ic.ok222_068a.R
import com.ic.ok222_068a.sentry.SentryUtils
import com.ic.ok222_068a.utils.Utils
import com.just.agentweb.AgentWeb
import com.just.agentweb.AgentWebConfig
import com.just.agentweb.WebChromeClient
import com.just.agentweb.WebViewClient

import io.sentry.SentryLevel

import java.util.Locale

import kotlinx.coroutines.launch

/**
 * WebView 管理器
 * 封装 AgentWeb 相关操作
 */
class AgentWebManager(
    private val activity: MainActivity,
    private val rootView: FrameLayout
) {
    
    /**
     * Null before initializeAgentWeb and again after destroy; while it is null, the public helpers
     * below do nothing or return null, false or an empty string.
     */
    private var agentWeb: AgentWeb? = null
    /**
     * Created together with this manager but only exposed to pages, as "AndroidJS", during
     * initializeAgentWeb; after destroy it stays null, so getJSInterface returns null.
     */
    private var jsInterfaceManager: JSInterfaceManager? = JSInterfaceManager(activity, this)
    
    // 文件上传回调（用于 onShowFileChooser）
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    
    /**
     * Evaluated once, when the manager is constructed; if AppUtils.getAppInfo() returns null, the
     * template produces " Apk/null".
     */
    private val userAgentSuffix = " Apk/${AppUtils.getAppInfo()?.versionName}"
    
    // 主帧错误容器的资源 ID（按名称查找后缓存）
    private var errorContainerId = 0
    
    // 标记某个 URL 加载完成后，是否需要清除 WebView 历史记录（用于 init 成功后首次加载）
    @Volatile
    private var pendingClearHistoryForUrl: String? = null
    
    /**
     * 初始化 AgentWeb
     */
    fun initializeAgentWeb(onPageLoadCompleted: () -> Unit) {
        // The chrome client, view client and native error view are passed into the builder chain
        // before createAgentWeb, so they are in place before the first load; ready().get() returns
        // the built instance.
        agentWeb = AgentWeb.with(activity)
            .setAgentWebParent(rootView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            .closeIndicator()
            .setWebChromeClient(createWebChromeClient())
            .setWebViewClient(createWebViewClient(onPageLoadCompleted))
            .setMainFrameErrorView(createErrorView())
            .createAgentWeb()
            .ready()
            .get()
        
        // 设置 JavaScript 接口
        jsInterfaceManager?.let { manager ->
            agentWeb?.jsInterfaceHolder?.addJavaObject("AndroidJS", manager.getJSInterface())
        }
        
        // 设置背景色
        agentWeb?.webCreator?.webView?.setBackgroundColor(activity.getColor(R.color.status_bar_color))
        
        // 设置下载监听器
        agentWeb?.webCreator?.webView?.setDownloadListener { url, _, _, mimeType, _ ->
            if (mimeType != null && mimeType.contains("image")) {
                // 如果是图片，保存到相册
                url?.let { base64String ->
                    val bitmap = Utils.base64ToBitmap(base64String)
                    // When Utils.base64ToBitmap yields no bitmap, the listener shows the failure
                    // toast and stops without trying to save anything.
                    if (bitmap == null) {
                        ToastUtils.showShort(activity.getString(R.string.download_failed))
                        return@setDownloadListener
                    }
                    // The millisecond timestamp in the name gives saves made in different
                    // milliseconds different file names, for example qrcode_<millis>.jpg.
                    val savedImageUri = Utils.saveImageToGallery(
                        activity,
                        bitmap,
                        "qrcode_${System.currentTimeMillis()}.jpg"
                    )
                    // The save counts as failed only when the string form of the returned value is
                    // empty; any other value shows the success toast.
                    if (savedImageUri.toString().isEmpty()) {
                        ToastUtils.showShort(activity.getString(R.string.download_failed))
                    } else {
                        ToastUtils.showShort(activity.getString(R.string.download_success))
                    }
                }
            } else {
                // 如果是其他文件 调用外部浏览器下载
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    // Downloads that are not images go to whichever app handles a browsable VIEW
                    // of the URL; a null url leaves the intent without data.
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    data = url?.toUri()
                }
                try {
                    // Only ActivityNotFoundException is caught, which covers a device with no app
                    // able to open the URL.
                    activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    ToastUtils.showShort(activity.getString(R.string.download_failed))
                }
            }
        }
        
        // 注册上下文菜单
        activity.registerForContextMenu(agentWeb?.webCreator?.webView)
        
        // 配置 WebView 设置
        configureWebViewSettings()
    }
    
    /**
     * 配置 WebView 设置
     */
    private fun configureWebViewSettings() {
        // Keeps the renderer process at important priority; the true flag lets its priority be
        // waived while the WebView is not visible.
        agentWeb?.webCreator?.webView?.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true)
        
        agentWeb?.webCreator?.webView?.apply {
            overScrollMode = View.OVER_SCROLL_NEVER
            
            settings.apply {
                // JavaScript has to stay enabled for the AndroidJS interface and for the scripts
                // run through loadJavaScript and onPageFinished.
                javaScriptEnabled = true
                domStorageEnabled = true
                cacheMode = WebSettings.LOAD_DEFAULT
                allowFileAccess = true
                blockNetworkImage = false
                loadsImagesAutomatically = true
                builtInZoomControls = false
                // With multiple windows off, the page is not given new windows, and navigation
                // stays in this single WebView.
                setSupportMultipleWindows(false)
                useWideViewPort = true
                loadWithOverviewMode = true
                setSupportZoom(true)
                // This later assignment overrides the earlier false, so pinch zoom is enabled
                // while displayZoomControls keeps the on-screen buttons hidden.
                builtInZoomControls = true
                displayZoomControls = false
                // A fixed 100 percent text zoom keeps page text at its authored size instead of
                // scaling it.
                textZoom = 100
                offscreenPreRaster = true
                databasePath = AgentWebConfig.getCachePath(context)
                savePassword = false
                saveFormData = false
                importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
                javaScriptCanOpenWindowsAutomatically = true
                allowUniversalAccessFromFileURLs = false
                // Pages loaded over https may not load http subresources under this mode.
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            }
            
            // 允许第三方 Cookie
            CookieManager.getInstance().setAcceptThirdPartyCookies(agentWeb?.webCreator?.webView, true)
            
            // Starts from the system default user agent, removes the exact library token literal
            // if present, and appends userAgentSuffix; if the literal is absent, the default
            // string is kept unchanged.
            val defaultUA = WebSettings.getDefaultUserAgent(activity)
            settings.userAgentString =
                defaultUA.replace("AgentWeb/5.0.8 UCBrowser/11.6.4.950 ", "") + userAgentSuffix
        }
    }
    
    /**
     * 创建错误视图
     */
    private fun createErrorView(): View {
        // Inflated without a parent because AgentWeb attaches it into its own main-frame error
        // container.
        val errorView = activity.layoutInflater.inflate(R.layout.home_erroe_layout, null)
        
        errorView.findViewById<ImageView?>(R.id.home_bg)?.let { imageView ->
            val screenWidth = activity.resources.displayMetrics.widthPixels
            imageView.layoutParams = imageView.layoutParams.apply {
                width = screenWidth
                // Height is width divided by 1.06 and truncated: a 1080 px wide screen gives
                // 1018.87, which becomes 1018 px.
                height = (screenWidth / 1.06).toInt()
            }
            imageView.scaleType = ImageView.ScaleType.FIT_XY
        }
        
        // 设置重试按钮
        errorView.findViewById<TextView>(R.id.reload)?.setOnClickListener {
            HostURLManager.resetTriedHosts() // 手动重试时重置已尝试的域名
            activity.showLoading()
            // Runs in the activity's lifecycle scope; an exception from init is only logged, and
            // the check below then uses whatever host is current.
            activity.lifecycleScope.launch {
                // 重新执行初始化逻辑
                try {
                    HostURLManager.init(activity)
                } catch (e: Exception) {
                    Log.e("AgentWebManager", "重新 init 异常", e)
                }
                
                var target = HostURLManager.getCurrentHost(activity)
                // The loading indicator is hidden here only when there is no host or verification
                // failed; on success the flow continues into loadHostAndClearHistory.
                if (target.isNullOrEmpty() || !HostURLManager.isVerify) {
                    ToastUtils.showShort(activity.getString(R.string.contact_customer_service))
                    activity.hideLoading()
                    return@launch
                }
                
                // Loading through this method means the back history is cleared once the recovered
                // page finishes, so goBack returns false and back leaves the app.
                loadHostAndClearHistory(target)
            }
        }
        
        // 设置跳转按钮
        val jumpBtn: TextView? = errorView.findViewById(R.id.tg)
        jumpBtn?.setOnClickListener {
            try {
                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                // Any exception, such as no app able to open the URL, shows the customer-service
                // toast instead.
                val url = activity.getString(R.string.errorBrowserUrl)
                intent.data = Uri.parse(url)
                activity.startActivity(intent)
            } catch (_: Exception) {
                ToastUtils.showShort(activity.getString(R.string.contact_customer_service))
            }
        }
        
        // 控制跳转按钮可见性
        val errorBrowserUrl = activity.getString(R.string.errorBrowserUrl)
        // Checked once when the error view is built; an empty resource hides the jump button.
        jumpBtn?.visibility = if (errorBrowserUrl.isEmpty()) View.GONE else View.VISIBLE
        
        return errorView
    }
    
    /**
     * 创建WebChromeClient
     */
    private fun createWebChromeClient(): WebChromeClient {
        return object : WebChromeClient() {
            // 权限请求回调
            override fun onPermissionRequest(request: PermissionRequest?) {
                // A null request is neither granted nor denied.
                if (request == null) return
                val host = HostURLManager.getCurrentHost(activity)
                val origin = request.origin?.toString()
                // Every requested resource is granted only when the origin's scheme and authority
                // equal those of the current host; a missing host or origin, or any other origin,
                // is denied.
                if (!host.isNullOrEmpty() && origin != null && matchesExpectedHost(origin, host)) {
                    request.grant(request.resources)
                } else {
                    request.deny()
                }
            }
            
            /**
             * Only defers to the AgentWeb client; no progress is tracked here.
             */
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
            }
            
            // 文件选择器回调
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // 保存回调用于后续处理
                fileUploadCallback?.onReceiveValue(null) // 取消之前的回调
                // Only one pending callback is kept; handleFileUploadResult answers it when the
                // result for request code 1001 arrives.
                fileUploadCallback = filePathCallback
                
                // 创建文件选择 Intent
                val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*" // 支持所有类型文件
                }
                
                try {
                    // 启动文件选择器
                    activity.startActivityForResult(Intent.createChooser(intent, "Choose File"),
                        1001)
                    // True tells the WebView that the callback will be answered later; if the
                    // launch fails, the callback is dropped and false reports the request as not
                    // handled.
                    return true
                } catch (e: Exception) {
                    fileUploadCallback = null
                    Log.e("AgentWebManager", "文件选择器启动失败", e)
                    return false
                }
            }
        }
    }
    
    /**
     * 创建WebViewClient
     */
    @Suppress("SetJavaScriptEnabled")
    private fun createWebViewClient(onPageLoadCompleted: () -> Unit): WebViewClient {
        return object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // init 成功后的首次页面加载完成时，清除 WebView 历史记录，让 Android 物理返回直接退出 App
                val pending = pendingClearHistoryForUrl
                // History is cleared only when the finished URL has the same scheme and authority
                // as the pending target, and the flag is then reset so later pages keep their
                // history.
                if (pending != null && view != null && url != null && matchesExpectedHost(url, pending)) {
                    view.clearHistory()
                    pendingClearHistoryForUrl = null
                }
                // 确保 Cookie 立刻落地，供重启沿用
                CookieManager.getInstance().flush()
                // Runs after every finished page, after cookies have been flushed.
                onPageLoadCompleted()

                // 处理 Messages 页面的滚动问题
                if (url?.contains("home/Messages") == true) {
                    // On URLs containing "home/Messages", the script runs once per finished load.
                    // It switches each matched element whose computed height is set and not auto,
                    // and whose overflow is hidden, to overflow auto with touch scrolling.
                    val fixScrollingScript = """
                        (function() {
                            function fixScrolling() {
                                // 修复可能被设置为固定高度的容器
                                var containers = document.querySelectorAll('div, section, main, .container, .content, .page, .view');
                                containers.forEach(function(container) {
                                    var style = window.getComputedStyle(container);
                                    if (style.height && style.height !== 'auto' && style.overflow === 'hidden') {
                                        container.style.overflow = 'auto';
                                        container.style.webkitOverflowScrolling = 'touch';
                                    }
                                });
                            }
                            // 立即执行一次
                            fixScrolling();
                        })();
                    """.trimIndent()
                    activity.loadjsCall(fixScrollingScript)
                }
            }
            
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // Only non-empty URLs that do not start with http, compared in lowercase, are
                // intercepted; http and https URLs return false so the WebView loads them. Any
                // exception, including one from the non-null assertions on the request or its URL,
                // also returns false.
                try {
                    // 处理自定义协议（http/https 交给 WebView 自身加载）
                    if (request!!.url?.toString()!!.isNotEmpty() &&
                        !request.url?.toString()!!.lowercase(Locale.getDefault()).startsWith("http")
                    ) {
                        
                        // 阻止 about:blank
                        if (request.url?.toString()!!.lowercase(Locale.getDefault())
                                .startsWith("about:blank")
                        ) {
                            return true
                        }
                        
                        if (request.url?.toString()?.startsWith("tm-action") == true) {
                            // Splits on "::" and drops trailing empty pieces:
                            // "tm-action::openUrl::<target>" becomes three pieces, with the action
                            // at index 1 and the target at index 2.
                            val split = request.url?.toString()!!.split("::".toRegex())
                                .dropLastWhile { it.isEmpty() }.toTypedArray()
                            // With a single piece there is no action, so the WebView handles the
                            // URL itself.
                            if (split.size == 1) {
                                return false
                            }
                            val action = split[1]
                            val url: String? = if (split.size > 2) split[2] else null
                            // Any other action, or openUrl without a target, is swallowed by
                            // returning true below.
                            if ("openUrl" == action && url != null) {
                                // 空 URL 直接忽略
                                if (url.trim { it <= ' ' }.isEmpty()) {
                                    return true
                                }
                                val intent = Intent()
                                intent.action = Intent.ACTION_VIEW
                                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                                intent.data = url.toUri()
                                // This launch has no guard of its own; an
                                // ActivityNotFoundException goes to the outer catch, which returns
                                // false.
                                activity.startActivity(intent)
                                return super.shouldOverrideUrlLoading(view, request)
                            }
                            return true
                        }
                        
                        // 其他协议交给系统（tel:、mailto:、sms:、自定义 app scheme 等）
                        val intent = Intent()
                        // Schemes such as tel: or mailto: are handed to the system; if no app
                        // handles them, the catch below returns false.
                        intent.action = Intent.ACTION_VIEW
                        intent.setData(request.url)
                        activity.startActivity(intent)
                        return true
                    }
                    return false
                } catch (e: Exception) {
                    // 出现异常时直接放行，交给 WebView 内部处理
                    Log.w("AgentWebManager", "shouldOverrideUrlLoading 异常 url=${request?.url}", e)
                    return false
                }
            }
            
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // 只处理主帧错误，避免对子资源失败（图片、iframe）重复误判
                if (request?.isForMainFrame == true) {
                    Log.e("AgentWebManager", "主帧加载失败: ${error?.description}")
                    // Only main-frame failures switch hosts; failures of images or iframes go
                    // straight to super.
                    val next = HostURLManager.fallbackToNextHost()
                    if (!next.isNullOrEmpty()) {
                        SentryUtils.addBreadcrumb(
                            category = "domain.webview_main_frame",
                            message = "主帧加载失败，切换域名: ${SentryUtils.sanitizeUrl(request.url.toString())} - ${error?.description}",
                            level = SentryLevel.WARNING
                        )
                        // Returning here skips super.onReceivedError; when no host is left, the
                        // call falls through to super and does not call showMainFrameError itself.
                        loadHostAndClearHistory(next)
                        return
                    } else {
                        SentryUtils.reportDomainStage(
                            stage = "webview_main_frame",
                            message = "WebView 主帧加载失败且无可用域名: ${SentryUtils.sanitizeUrl(request.url.toString())} - ${error?.description}",
                            level = SentryLevel.ERROR
                        )
                    }
                }
                super.onReceivedError(view, request, error)
            }
            
            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                // Unlike onReceivedError, super runs first here, whether or not a host switch
                // follows.
                super.onReceivedHttpError(view, request, errorResponse)
                // 主帧 HTTP 错误时，尝试切换到下一个域名
                if (request?.isForMainFrame == true) {
                    Log.e("AgentWebManager", "主帧 HTTP 错误: ${errorResponse?.statusCode} ${request.url}")
                    val next = HostURLManager.fallbackToNextHost()
                    if (!next.isNullOrEmpty()) {
                        SentryUtils.addBreadcrumb(
                            category = "domain.webview_main_frame",
                            message = "主帧 HTTP 错误，切换域名: ${errorResponse?.statusCode} ${SentryUtils.sanitizeUrl(request.url.toString())}",
                            level = SentryLevel.WARNING
                        )
                        loadHostAndClearHistory(next)
                        return
                    } else {
                        SentryUtils.reportDomainStage(
                            stage = "webview_main_frame",
                            message = "WebView 主帧 HTTP 错误且无可用域名: ${errorResponse?.statusCode} ${SentryUtils.sanitizeUrl(request.url.toString())}",
                            level = SentryLevel.ERROR
                        )
                        // 显示原生错误页让用户可以手动重试
                        showMainFrameError()
                    }
                }
            }
            
            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // 拒绝无效证书；SslError 不区分主帧，只有当前域名的错误才按主帧错误处理以尝试备用域名
                handler?.cancel()
                val host = HostURLManager.getCurrentHost(activity)
                // A null error URL becomes an empty string, which parses with no scheme, so the
                // comparison fails and the method returns.
                if (host.isNullOrEmpty() || !matchesExpectedHost(error?.url ?: "", host)) return
                Log.e("AgentWebManager", "主帧 SSL 错误: ${error?.primaryError} url=${error?.url}")
                val next = HostURLManager.fallbackToNextHost()
                if (!next.isNullOrEmpty()) {
                    SentryUtils.addBreadcrumb(
                        category = "domain.webview_main_frame",
                        message = "主帧 SSL 错误，切换域名: ${error?.primaryError} url=${SentryUtils.sanitizeUrl(error?.url)}",
                        level = SentryLevel.WARNING
                    )
                    loadHostAndClearHistory(next)
                    return
                } else {
                    SentryUtils.reportDomainStage(
                        stage = "webview_main_frame",
                        message = "WebView 主帧 SSL 错误且无可用域名: ${error?.primaryError} url=${SentryUtils.sanitizeUrl(error?.url)}",
                        level = SentryLevel.ERROR
                    )
                    showMainFrameError()
                }
            }
        }
    }
    
    /**
     * 判断完成的 URL 的 host 是否与期望 URL 的 host 一致（用于匹配主帧加载）
     */
    private fun matchesExpectedHost(actualUrl: String, expectedUrl: String): Boolean {
        // Compares scheme and authority only, and ignores the path, so host h with port 8443 and
        // plain host h do not match. A parse failure returns false.
        return try {
            val actual = actualUrl.toUri()
            val expected = expectedUrl.toUri()
            actual.scheme != null && actual.scheme == expected.scheme &&
                    actual.authority != null && actual.authority == expected.authority
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * 触发主帧错误页显示（用于切换域名失败或 HTTP/SSL 错误时显示错误页）
     */
    fun showMainFrameError() {
        // Does nothing before initialization or after destroy.
        val webParent = agentWeb?.webCreator?.webParentLayout ?: return
        // 错误容器 ID 属于 AgentWeb 库，按名称查找
        if (errorContainerId == 0) {
            // Looked up once and cached; getIdentifier returns 0 when the name is unknown, and
            // because 0 is also the unset value, a missing id is looked up again on every call.
            errorContainerId = activity.resources.getIdentifier(
                "mainframe_error_container_id", "id", activity.packageName
            )
            if (errorContainerId == 0) {
                Log.w("AgentWebManager", "未找到 mainframe_error_container_id，AgentWeb 版本可能变更")
                return
            }
        }
        try {
            // Only makes the container visible; the WebView is not stopped or reloaded.
            webParent.findViewById<FrameLayout?>(errorContainerId)
                ?.visibility = View.VISIBLE
        } catch (e: Exception) {
            Log.w("AgentWebManager", "触发主帧错误页失败", e)
        }
    }
    
    /**
     * 加载 URL
     */
    fun loadUrl(url: String) {
        // A plain load: unlike loadHostAndClearHistory, it sets no pending history clear.
        agentWeb?.webCreator?.webView?.loadUrl(url)
    }
    
    /**
     * 处理文件上传结果
     */
    fun handleFileUploadResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 1001 matches the request code passed when onShowFileChooser launches the chooser.
        if (requestCode == 1001) {
            val results: Array<Uri>? = if (data != null && resultCode == Activity.RESULT_OK) {
                // Only the single Uri in data.data is passed; a cancelled result or missing data
                // passes null, which tells the page that no file was chosen.
                data.data?.let { arrayOf(it) }
            } else {
                null
            }
            
            // 通知 JavaScript 接收结果
            fileUploadCallback?.onReceiveValue(results)
            // Cleared after answering so the same callback cannot be answered twice.
            fileUploadCallback = null
        }
    }

    /**
     * 加载主 URL（从 HostURLManager 获取）
     */
    fun loadMainUrl() {
        // A null host loads nothing, and this path sets no history clear.
        val hostUrl = HostURLManager.getCurrentHost(activity)
        if (hostUrl != null) {
            agentWeb?.webCreator?.webView?.loadUrl(hostUrl)
        }
    }
    
    /**
     * 获取当前 URL（WebView 实时）
     */
    fun getCurrentUrl(): String {
        // Returns an empty string when there is no WebView or it has no URL yet.
        return agentWeb?.webCreator?.webView?.url ?: ""
    }
    
    /**
     * 处理返回按钮
     */
    fun goBack(): Boolean {
        // True means the WebView went back a page; false lets the caller handle back, for example
        // by leaving the app.
        agentWeb?.webCreator?.webView?.let { webView ->
            if (webView.canGoBack()) {
                webView.goBack()
                return true
            }
        }
        return false
    }
    
    /**
     * 执行 JavaScript
     */
    fun loadJavaScript(js: String) {
        // The result of the script is ignored.
        agentWeb?.webCreator?.webView?.evaluateJavascript(js) { }
    }
    
    /**
     * 重新加载页面
     */
    fun reload() {
        agentWeb?.webCreator?.webView?.reload()
    }
    
    /**
     * 加载新 URL 并清历史：init 成功后用于首次加载，加载完成后清 history 让 Android 返回直接退出 App
     */
    fun loadHostAndClearHistory(url: String) {
        agentWeb?.webCreator?.webView?.let { webView ->
            try {
                // Stops the current load before switching; a failure here is only logged and the
                // new load still proceeds.
                webView.stopLoading()
            } catch (e: Exception) {
                Log.w("AgentWebManager", "stopLoading 异常", e)
            }
            // Set before loadUrl so that onPageFinished for the new URL sees it; when there is no
            // WebView, neither the flag nor the load happens.
            pendingClearHistoryForUrl = url
            webView.loadUrl(url)
        }
    }
    
    /**
     * WebView 暂停
     */
    fun onPause() {
        // Forwarded so the WebView pauses together with the activity.
        agentWeb?.webCreator?.webView?.onPause()
    }
    
    /**
     * WebView 恢复
     */
    fun onResume() {
        // Resumes the WebView paused by onPause.
        agentWeb?.webCreator?.webView?.onResume()
    }
    
    /**
     * 销毁 AgentWeb
     */
    fun destroy() {
        // After this, every helper does nothing; a later initializeAgentWeb could build a new
        // instance, but it would register no AndroidJS interface because jsInterfaceManager stays
        // null.
        agentWeb?.destroy()
        agentWeb = null
        jsInterfaceManager = null
    }
    
    /**
     * 获取 AgentWeb 实例
     */
    fun getAgentWeb(): AgentWeb? = agentWeb

    /**
     * 获取 AgentWeb 内部的 WebView
     */
    fun getWebView(): WebView? = agentWeb?.webCreator?.webView

    /**
     * 获取 JSInterface (如果已初始化)
     */
    fun getJSInterface(): JSInterfaceManager.JSInterface? = jsInterfaceManager?.getJSInterface()
}
