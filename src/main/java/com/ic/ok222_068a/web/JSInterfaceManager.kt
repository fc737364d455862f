/*
 * Exposes native app functions to page JavaScript in the WebView through the inner JSInterface,
 * which the outer class creates once and hands out through getJSInterface. Page calls arrive on
 * the WebView's bridge thread, so methods that touch views, dialogs or activities move to the UI
 * thread, while storage reads and writes go straight to MMKV. Results the page has to wait for,
 * such as LINE or Google sign-in and FCM tokens, come back later as javascript: URLs run through
 * activity.loadjsCall or webViewManager.loadJavaScript, calling functions on window.androidBridge.
 * Several methods set fields on MainActivity, such as back-navigation, update dialog style,
 * platform code and the game-return flag, so the activity's behaviour depends on which bridge
 * calls the page has made.
 */
package com.ic.ok222_068a.web

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.WindowManager
import android.webkit.JavascriptInterface
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.lifecycle.lifecycleScope
import com.appsflyer.AppsFlyerLib
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.ClipboardUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ThreadUtils
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.ic.ok222_068a.MainActivity
import com.ic.ok222_068a.R
import com.ic.ok222_068a.X5GameWebViewActivity
import com.ic.ok222_068a.adjust.AdjustManager
import com.ic.ok222_068a.auth.GoogleAccountManager
import com.ic.ok222_068a.auth.TraditionalGoogleSignInManager
import com.ic.ok222_068a.crashlytics.CrashlyticsUtils
import com.ic.ok222_068a.fcm.FCMUtils
import com.ic.ok222_068a.sentry.SentryUtils
import com.ic.ok222_068a.update.DialogStyle
import com.ic.ok222_068a.update.UpdateDialogBackgroundStyle
import com.ic.ok222_068a.update.UpdateInfo
import com.ic.ok222_068a.update.UpdateManager
import com.ic.ok222_068a.utils.MMKVUtils
import com.ic.ok222_068a.utils.Utils
import com.linecorp.linesdk.LineApiResponseCode
import com.linecorp.linesdk.Scope
import com.linecorp.linesdk.api.LineApiClient
import com.linecorp.linesdk.api.LineApiClientBuilder
import com.linecorp.linesdk.auth.LineAuthenticationParams
import com.linecorp.linesdk.auth.LineLoginApi
import com.tencent.mmkv.MMKV
import io.openinstall.api.OpData
import io.openinstall.api.OpError
import io.openinstall.api.OpenInstall
import io.openinstall.api.ResultCallBack
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Takes the hosting activity, used for intents, resources, dialogs and shared flags, and the web
 * view manager, used to run JavaScript and to read the current page URL.
 */
class JSInterfaceManager(
    private val activity: MainActivity,
    val webViewManager: AgentWebManager

) {

    // Google登录管理器
    private val traditionalGoogleSignInManager = TraditionalGoogleSignInManager.getInstance()
    
    // Google账号管理器
    val googleAccountManager = GoogleAccountManager.getInstance(activity)


    inner class JSInterface {
        // Built anew on each startLineLogin call with the given channel id, then read in the login
        // result handler to verify the token.
        private var lineApiClient: LineApiClient? = null

        // 网页内容加载完成状态
        private var webContentLoadState = false
        // The getter annotation exposes the read to JavaScript. The private setter means only
        // native code, through callAppInitState, can set it to true, and nothing here resets it.
        @get:JavascriptInterface
        var appInitState = false
            private set
        // Not annotated, so only native callers can mark initialisation as done.
        fun callAppInitState() {
            appInitState = true
        }

        // Line
        private val loginScopes: List<Scope> = listOf(
            Scope.OPENID_CONNECT,
            Scope.PROFILE
        )
        // Holds the most recent non-empty id passed to startLineLogin; it stays empty until the
        // first login.
        private var channelId: String = ""
        // Registered while the inner instance is built, which happens during outer construction;
        // registerForActivityResult throws if called after the activity has started, so this
        // manager must be created early in the activity lifecycle.
        private val loginLauncher = activity.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            val loginResult = LineLoginApi.getLoginResultFromIntent(result.data)

            // 检查登录结果
            when (loginResult.responseCode) {
                // Only SUCCESS goes on to token verification; cancellation and every other
                // response code fall to the else branch and report failure at once.
                LineApiResponseCode.SUCCESS -> {
                    // 登录成功后，在 IO 线程调用 verifyToken，回到主线程回调网页
                    activity.lifecycleScope.launch(Dispatchers.IO) {
                        try {
                            // If no client was built, the safe call yields null and the isSuccess
                            // check below treats it as a failed verification.
                            val verifyTokenResponse = lineApiClient?.verifyToken()
                            withContext(Dispatchers.Main) {
                                if (verifyTokenResponse?.isSuccess == true) {
                                    // 将 LoginResult 中的信息转换为 JSON
                                    val idToken = loginResult.lineIdToken
                                    val nonce = loginResult.nonce
                                    // Missing profile fields become empty strings, so the page
                                    // always receives all seven keys; for example, a user with no
                                    // status message yields "statusMessage":"".
                                    val userId = loginResult.lineProfile?.userId ?: ""
                                    val displayName = loginResult.lineProfile?.displayName ?: ""
                                    val pictureUrl = loginResult.lineProfile?.pictureUrl ?: ""
                                    val statusMessage = loginResult.lineProfile?.statusMessage ?: ""
                                    // Safe to dereference, because isSuccess was just checked. The
                                    // access token comes from the verified response, while the id
                                    // token, nonce and profile come from the login result.
                                    val accessToken = verifyTokenResponse.responseData.accessToken.tokenString

                                    // 构建 JSON 数据
                                    val lineData = mapOf(
                                        "idToken" to (idToken ?: ""),
                                        "nonce" to (nonce ?: ""),
                                        "userId" to userId,
                                        "displayName" to displayName,
                                        "pictureUrl" to pictureUrl,
                                        "statusMessage" to statusMessage,
                                        "accessToken" to accessToken
                                    )

                                    // 将 JSON 数据转换为字符串
                                    val jsonString = GsonUtils.toJson(lineData)

                                    // 调用 lineLoginCallback 返回 JSON 数据
                                    lineLoginCallback(true, jsonString)
                                } else {
                                    lineLoginCallback(false, "")
                                }
                            }
                        } catch (e: Exception) {
                            // Any exception during verification is reported to Sentry and turned
                            // into the same failure callback a rejected token produces.
                            SentryUtils.captureException(e, "LINE 登录 verifyToken 失败")
                            withContext(Dispatchers.Main) {
                                lineLoginCallback(false, "")
                            }
                        }
                    }
                }
                else -> {
                    lineLoginCallback(false, "")
                }
            }
        }

        // The data string is inserted verbatim as the second argument, so on success the JSON text
        // is read by the page as an object literal, for example callLineData(true,
        // {"userId":"..."}).
        fun lineLoginCallback(result: Boolean, data: String) {
            val jsFunction = "javascript:window.androidBridge.callLineData($result, $data)"
            activity.loadjsCall(jsFunction)
        }

        // Line登录
        @JavascriptInterface
        fun startLineLogin(id: String) {
            // An empty channel id reports failure without touching channelId or lineApiClient, so
            // any client built earlier stays in place.
            if (StringUtils.isEmpty(id)) {
                lineLoginCallback(false, "")
                return
            }
            // 调用 LINE 登录的逻辑
            channelId = id
            // 初始化 LineApiClient
            lineApiClient = LineApiClientBuilder(activity, channelId).build()
            // Asks only for the OpenID Connect and profile scopes in loginScopes. The result is
            // delivered to the loginLauncher callback above.
            val loginIntent = LineLoginApi.getLoginIntent(
                activity,
                channelId,
                LineAuthenticationParams.Builder()
                    .scopes(loginScopes)
                    .build()
            )
            loginLauncher.launch(loginIntent)
        }

        // Not exposed to JavaScript; it lets native code ask whether webLoadComplete has been
        // called yet.
        fun getWebLoadComplete():Boolean{
            return webContentLoadState
        }

        // Re-initialises the sign-in manager with the page-supplied client id on every call. It
        // returns true only if that left the manager initialised and the account picker started
        // without throwing. The boolean only tells the page whether sign-in began; the outcome
        // arrives later through window.androidBridge.onLoginByAndroid.
        @JavascriptInterface
        fun startGoogleLogin(clientid: String):Boolean {
            traditionalGoogleSignInManager.init(activity,clientid)

            return try {
                if (traditionalGoogleSignInManager.isInitialized()) {
                    // Captured and assigned by the success callback; the method's return value
                    // does not depend on it.
                    var token = ""
                    traditionalGoogleSignInManager.signInWithAccountPicker(
                        activity,
                        clientId = clientid,
                        object : TraditionalGoogleSignInManager.SignInCallback {
                            override fun onSignInSuccess(account: GoogleSignInAccount) {
                                // 保存账号信息
                                googleAccountManager.saveAccount(account)

                                // An account without an id token is sent as an empty string.
                                // Errors and cancellation send the same value, so the argument
                                // alone cannot tell these cases apart.
                                token = account.idToken ?: ""
                                val loginJs = String.format("javascript:window.androidBridge.onLoginByAndroid('%s')",token)
                                // Goes through webViewManager.loadJavaScript, whereas the LINE
                                // path uses activity.loadjsCall.
                                webViewManager.loadJavaScript(loginJs)

                            }

                            // Error and cancellation both call onLoginByAndroid with '' and differ
                            // only in what is logged.
                            override fun onSignInError(error: String) {
                                LogUtils.e(" googlelogin onSignInError" + error)
                                val loginJs = String.format("javascript:window.androidBridge.onLoginByAndroid('%s')","")
                                webViewManager.loadJavaScript(loginJs)

                            }
                            override fun onSignInCancelled() {
                                LogUtils.e(" googlelogin onSignInCancelled" )
                                val loginJs = String.format("javascript:window.androidBridge.onLoginByAndroid('%s')","")
                                webViewManager.loadJavaScript(loginJs)
                            }

                        })
                    true
                } else {
                    false
                }
            } catch (e: Exception) {
                LogUtils.e("JSInterface", "启动传统Google登录失败: ${e.message}")
                SentryUtils.captureException(e, "启动传统Google登录失败")
                false
            }

        }

        // String
        @JavascriptInterface
        fun getStringXmlConfig(s: String): String {
            // Looks up a string resource by name in this app's package. getIdentifier returns 0
            // for an unknown name, which becomes "" instead of a Resources exception.
            val resId =
                activity.resources.getIdentifier(s, "string", activity.packageName)
            if (resId != 0) return activity.getString(resId)
            return ""
        }

        /**
         * 显示消息框
         * @param content
         */
        @JavascriptInterface
        fun alert(content: String?) {
            // The dialog is built on the UI thread because bridge calls arrive elsewhere. The OK
            // button has no listener, so it only dismisses, and a null content shows an empty
            // message.
            ThreadUtils.runOnUiThread {
                AlertDialog.Builder(activity)
                    .setMessage(content)
                    .setPositiveButton(activity.getString(R.string.ok), null)
                    .show()
            }
        }

        // Stores any key/value pair the page sends. For two keys, the new value is also forwarded
        // to the activity's change handlers right after the write, so stored and forwarded values
        // match.
        @JavascriptInterface
        fun saveClientData(key: String, value: String) {
            MMKV.defaultMMKV().putString(key, value)
            if (key == "SUSPEND_ICON_URL") {
                activity.onSuspendIconUrlChanged(value)
            }
            if (key == "SUSPEND_JUMP_URL") {
                activity.onSuspendJumpUrlChanged(value)
            }
        }

        @JavascriptInterface
        fun getClientData(key: String): String {
            // Returns "" both for a missing key and for a key stored as empty, so the page cannot
            // tell the two apart.
            return MMKV.defaultMMKV().getString(key, "") ?: ""
        }

        @JavascriptInterface
        fun isAppInstalled(name: String): Boolean {
            // An empty name returns false without querying the package manager.
            if (name.isNotEmpty()) {
                return AppUtils.isAppInstalled(name)
            }
            return false
        }

        // Hands a non-empty URL to whatever app handles ACTION_VIEW for it. If none does,
        // startActivity throws and the failure is reported with a sanitized URL; the page gets no
        // result either way.
        @JavascriptInterface
        fun callPay(url: String) {

            // 执行三方支付的逻辑
            if (url.isNullOrEmpty().not()) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                try {
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                    SentryUtils.reportDomainStage(
                        "jsbridge_pay_launch",
                        "支付拉起失败 " + SentryUtils.sanitizeUrl(url),
                        e
                    )
                }
            }
        }

        @JavascriptInterface
        fun getAppinfo(): String {
            return try {
                val appinfo = AppUtils.getAppInfo()
                // Each field falls back to false, 0 or "", so even a null info object produces all
                // eight keys, and any exception yields "{}".
                val map = mapOf<String, Any?>(
                    "isSystem" to (appinfo?.isSystem ?: false),
                    "minSdkVersion" to (appinfo?.minSdkVersion ?: 0),
                    "name" to (appinfo?.name ?: ""),
                    "packageName" to (appinfo?.packageName ?: ""),
                    "packagePath" to (appinfo?.packagePath ?: ""),
                    "targetSdkVersion" to (appinfo?.targetSdkVersion ?: 0),
                    "versionCode" to (appinfo?.versionCode ?: 0),
                    "versionName" to (appinfo?.versionName ?: "")
                )
                GsonUtils.toJson(map)
            } catch (e: Exception) {
                "{}"
            }
        }

        // Returns early only when both text and title are empty. With no image, a text/plain send
        // is built. With an image, the decoded bitmap is written as JPEG at quality 100 to a
        // timestamped file in cacheDir and shared through a FileProvider URI with read permission
        // granted. A failure while decoding or writing cancels the share entirely.
        @JavascriptInterface
        fun share(title: String?, data: String?, imgBase64Data: String?) {
            // 在主线程中执行分享操作
            if (data.isNullOrEmpty() && title.isNullOrEmpty()) return

            ThreadUtils.runOnUiThread {
                val intent = Intent()
                try {
                    intent.action = Intent.ACTION_SEND
                    if (imgBase64Data.isNullOrEmpty()) {
                        intent.type = "text/plain"
                    } else {
                        // A null decode result abandons the share without logging anything.
                        val bitmap: Bitmap? = Utils.base64ToBitmap(imgBase64Data) ?: return@runOnUiThread
                        // The millisecond timestamp gives each share its own file name; nothing
                        // here deletes the files afterwards.
                        val file = File(activity.cacheDir, "share_${System.currentTimeMillis()}.jpg")
                        FileOutputStream(file).use { out ->
                            bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, out)
                        }
                        // The authority packageName + ".fileprovider" must match a provider
                        // declared for the app, otherwise getUriForFile throws and the catch below
                        // drops the share.
                        val uri: Uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
                        intent.type = "image/*"
                        intent.putExtra(Intent.EXTRA_STREAM, uri)
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                } catch (e: Exception) {
                    LogUtils.e("JSInterface", "Share failed", e)
                    return@runOnUiThread
                }

                // 整个 try-catch 逻辑来处理更多异常和确保稳定性
                try {
                    // Text and title are added only when non-empty, so an image share with only a
                    // title carries no EXTRA_TEXT.
                    if (!data.isNullOrEmpty()) {
                        intent.putExtra(Intent.EXTRA_TEXT, data)
                    }
                    if (!title.isNullOrEmpty()) {
                        intent.putExtra(Intent.EXTRA_TITLE, title)
                    }
                    // The chooser heading uses the title, or an empty string when it is null.
                    val chooserIntent = Intent.createChooser(intent, title ?: "")
                    activity.startActivity(chooserIntent)
                } catch (e: Exception) {
                    LogUtils.e("JSInterface", "Share failed", e)
                }
            }
        }

        @JavascriptInterface
        fun openGooglePlay(packageName: String) {
            if(packageName.isNullOrEmpty().not()){
                try {
                    // 首先尝试通过 market:// 协议打开Google Play商店应用
                    val intent = Intent(Intent.ACTION_VIEW, "market://details?id=$packageName".toUri())
                    intent.setPackage("com.android.vending")
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    // 如果失败，通过浏览器打开执行
                    val intent = Intent(Intent.ACTION_VIEW, "https://play.google.com/store/apps/details?id=$packageName".toUri())
                    activity.startActivity(intent)
                }
            }
        }

        /**
         * 设置软键盘为平移模式
         */
        @JavascriptInterface
        fun setSoftInputPan() {
            // Pan mode shifts the window so the focused field stays visible without resizing the
            // layout. Each call replaces the whole soft input mode, so this and setSoftInputResize
            // overwrite each other, and both also set the keyboard to start hidden.
            ThreadUtils.runOnUiThread {
                activity.window.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN or 
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                )
            }
        }

        /**
         * 设置软键盘为调整大小模式
         */
        @JavascriptInterface
        fun setSoftInputResize() {
            // Resize mode shrinks the content area to the space above the keyboard instead of
            // shifting the window.
            ThreadUtils.runOnUiThread {
                activity.window.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or 
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                )
            }
        }

        /**
         * 获取 OS 版本号
         */
        @JavascriptInterface
        fun getOsVersionRelease(): String? {
            // Returns the user-visible release string, such as "13", not the numeric SDK level.
            return Build.VERSION.RELEASE
        }

        /**
         * 获取剪贴板文本（用于粘贴）
         */
        @JavascriptInterface
        fun getClipboardText(): String {
            // The CharSequence from ClipboardUtils is converted to a plain String for the bridge.
            return ClipboardUtils.getText().toString()
        }

        /**
         * 设置剪贴板文本（用于复制）
         */
        @JavascriptInterface
        fun writeClipboard(text: String){
            // Writes through the system ClipboardManager directly, using "text" as the clip label
            // and replacing the current primary clip.
            val cmb = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clipData = ClipData.newPlainText("text",text)
            cmb.setPrimaryClip(clipData)
        }

        /**
         * 获取 AppsFlyer 设备 UID
         * @return AppsFlyer UID，如果 AF 已停止或未取到则返回空字符串
         */
        @JavascriptInterface
        fun getAppsFlyerUID(): String {
            // 确保 AppsFlyer 未停止
            return if (!AppsFlyerLib.getInstance().isStopped()) {
                // Queried only while AppsFlyer is not stopped; a null UID becomes "".
                val uid = AppsFlyerLib.getInstance().getAppsFlyerUID(activity.applicationContext)
                uid ?: ""
            } else {
                ""
            }
        }

        /**
         * 获取 Adjust 设备 UID
         */
        @JavascriptInterface
        fun getAppsAdjustUID(): String {
            // Returns whatever AdjustManager reports, unchanged.
            return AdjustManager.getAdid()
        }

        /**
         * 设置 AppsFlyer 客户用户 ID
         * @param userId 用户ID
         */
        @JavascriptInterface
        fun setCustomerUserId(userId: String?) {
            // Null or blank ids are ignored and others are trimmed, so " 42 " is sent as "42".
            // Nothing is sent while AppsFlyer is stopped.
            if (!AppsFlyerLib.getInstance().isStopped() && !userId.isNullOrBlank()) {
                AppsFlyerLib.getInstance().setCustomerUserId(userId.trim())
            }
        }

        /**
         * 获取设备ID
         * 使用Android ID作为唯一标识符
         */
        @JavascriptInterface
        @SuppressLint("HardwareIds")
        fun getDeviceId(): String {
            // Prefers ANDROID_ID. An empty value, or any exception (also recorded to Crashlytics),
            // switches to the persisted fallback id.
            return try {
                val androidId = Settings.Secure.getString(
                    activity.contentResolver,
                    Settings.Secure.ANDROID_ID
                )
                if (androidId.isNullOrEmpty()) {
                    generateFallbackDeviceId()
                } else {
                    androidId
                }
            } catch (e: Exception) {
                CrashlyticsUtils.recordException(e,"getDeviceId")
                generateFallbackDeviceId()
            }
        }

        /**
         * 生成备用设备ID
         * 当Android ID不可用时使用
         */
        private fun generateFallbackDeviceId(): String {
            // Reads "fallback_device_id" first, so repeated calls return the same id. If
            // generation fails and returns "", that empty value is stored, and the next call
            // generates again, because an empty value counts as absent.
            return try {
                val mmkv = MMKV.defaultMMKV()
                val savedDeviceId = mmkv.getString("fallback_device_id", "")
                
                if (!savedDeviceId.isNullOrEmpty()) {
                    LogUtils.d("JSInterfaceManager", "使用已保存的备用设备ID")
                    return savedDeviceId
                }
                
                val deviceId = generateUniqueDeviceId()
                mmkv.putString("fallback_device_id", deviceId)
                deviceId
            } catch (e: Exception) {
                LogUtils.e("JSInterfaceManager", "生成备用设备ID失败", e)
                ""
            }
        }

        /**
         * 生成唯一设备ID
         * 基于设备硬件信息和系统信息生成
         */
        private fun generateUniqueDeviceId(): String {
            // Joins model, manufacturer, brand, OS release, SDK level and this app's first-install
            // time with underscores, then hashes the result with MD5. Because the install time is
            // part of the input, a fresh install on the same device yields a different hash.
            return try {
                val model = Build.MODEL
                val manufacturer = Build.MANUFACTURER
                val brand = Build.BRAND
                val version = Build.VERSION.RELEASE
                val sdkInt = Build.VERSION.SDK_INT
                val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
                val firstInstallTime = packageInfo.firstInstallTime

                val deviceInfo = "${model}_${manufacturer}_${brand}_${version}_${sdkInt}_${firstInstallTime}"
                // The 16 digest bytes are each formatted as two lowercase hex digits, so byte 0x0a
                // becomes "0a" and the id is 32 characters.
                val messageDigest = MessageDigest.getInstance("MD5")
                messageDigest.digest(deviceInfo.toByteArray())
                    .joinToString("") { "%02x".format(it) }
            } catch (e: Exception) {
                LogUtils.e("JSInterfaceManager", "生成设备信息哈希失败", e)
                ""
            }
        }

        /**
         * 检查更新（KC 样式）
         */
        @JavascriptInterface
        fun checkUpdate(updateInfo: String,from: String) {
            // "red" and "blue" select the KC dialog style; any other value keeps the current
            // style, but the raw value is still saved under KC_STYLE. Missing JSON keys become "",
            // 0 and false in UpdateInfo. The dialog is shown on the UI thread only when
            // UpdateManager reports an update, and only if showKCUpdateDialog is set. Malformed
            // JSON is recorded to Crashlytics and otherwise ignored.
            if(activity  != null){
                when(from){
                    "red"-> activity.uiStyle = DialogStyle.RED
                    "blue"-> activity.uiStyle = DialogStyle.BLUE
                }
                MMKVUtils.putString("KC_STYLE",from, null)
                try {
                    val jsonObject = JSONObject(updateInfo)
                    val downloadUrl = jsonObject.optString("downloadUrl")
                    val versionCode = jsonObject.optInt("versionCode")
                    val forceUpdate = jsonObject.optBoolean("forceUpdate")
                    val info = UpdateInfo(downloadUrl, versionCode, forceUpdate)
                    val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
                    // A new UpdateManager is created per call and compared against the installed
                    // int versionCode from PackageInfo.
                    if(UpdateManager(activity).checkUpdate(info,packageInfo.versionCode)){
                        activity.runOnUiThread {
                            activity.showKCUpdateDialog?.invoke(info)
                        }
                    }
                } catch (e: Exception) {
                    CrashlyticsUtils.recordException(e,"checkUpdatekc")
                    e.printStackTrace()
                }
            }

        }
        /**
         * ic
         */
        @JavascriptInterface
        fun checkIcUpdate(updateInfo: String, from: String) {
            // "theme_4" and "theme_8" map to BLACK, "white" to LIGHT_WHITE, and "default" plus
            // themes 1, 2, 3 and 6 to DARK_BLUE. Any other value, such as "theme_5", keeps the
            // previous uiIcStyle. Unlike checkUpdate, nothing is saved to MMKV.
            if(activity  != null){
                when(from){
                    "default"-> activity.uiIcStyle = UpdateDialogBackgroundStyle.DARK_BLUE
                    "white"-> activity.uiIcStyle = UpdateDialogBackgroundStyle.LIGHT_WHITE
                    "theme_1"-> activity.uiIcStyle = UpdateDialogBackgroundStyle.DARK_BLUE
                    "theme_2"-> activity.uiIcStyle = UpdateDialogBackgroundStyle.DARK_BLUE
                    "theme_3"-> activity.uiIcStyle = UpdateDialogBackgroundStyle.DARK_BLUE
                    "theme_4"-> activity.uiIcStyle = UpdateDialogBackgroundStyle.BLACK
                    "theme_6"-> activity.uiIcStyle = UpdateDialogBackgroundStyle.DARK_BLUE
                    "theme_8"-> activity.uiIcStyle = UpdateDialogBackgroundStyle.BLACK
                }

                // The parse and compare steps are the same as in checkUpdate, but the result is
                // shown through showUpdateDialog, and errors are recorded under a separate tag.
                try {
                    val jsonObject = JSONObject(updateInfo)
                    val downloadUrl = jsonObject.optString("downloadUrl")
                    val versionCode = jsonObject.optInt("versionCode")
                    val forceUpdate = jsonObject.optBoolean("forceUpdate")
                    val info = UpdateInfo(downloadUrl, versionCode, forceUpdate)
                    val packageInfo =
                        activity.packageManager.getPackageInfo(activity.packageName, 0)
                    if (UpdateManager(activity).checkUpdate(info, packageInfo.versionCode)) {
                        activity.runOnUiThread {
                            activity.showUpdateDialog?.invoke(info)
                        }
                    }
                } catch (e: Exception) {
                    CrashlyticsUtils.recordException(e,"checkUpdateic")
                    e.printStackTrace()
                }
            }
        }

        @JavascriptInterface
        fun getInviteCode(): String {
            // Returns the channel code saved by the preInviteCode callback, or "" until one has
            // arrived.
            return MMKV.defaultMMKV().getString("inviteCode", "") ?: ""
        }

        // OpenInstall is queried only while getInviteCodeSuccess is false. The code and the flag
        // are written together only when a non-empty channel code arrives, so empty results and
        // errors leave the flag unset and the lookup repeats on the next call. The return value
        // only says whether a lookup started ("0") or a code was stored earlier (""); the code
        // itself must be read later through getInviteCode.
        @JavascriptInterface
        fun preInviteCode(): String {
            //首次进入app 判断是否统计渠道 如果之前统计过 就不在统计
            if(MMKV.defaultMMKV().decodeBool("getInviteCodeSuccess", false) == false){
                OpenInstall.getInstance().getInstallParam(object : ResultCallBack<OpData?> {
                    override fun onResult(opData: OpData?) {
                        val channelCode = opData?.channelCode
                        if (!channelCode.isNullOrEmpty()) {
                            MMKV.defaultMMKV().putString("inviteCode", channelCode)
                            //标记为已统计
                            MMKV.defaultMMKV().putBoolean("getInviteCodeSuccess", true)
                        }
                    }
                    override fun onError(error: OpError) {
                    }
                })
            }else{
                return ""
            }
            return "0"
        }

        @JavascriptInterface
        fun clearInfo(str: String) {
            // Overwrites the key with "" instead of removing it, which looks the same to readers
            // that use "" as their default.
            MMKVUtils.putString(str, "")
        }

        /**
         * 禁用返回
         */
        @JavascriptInterface
        fun toLandscape() {
            // Changes no screen orientation here; it only disables back navigation, and toPortrait
            // re-enables it.
            disabledBack()

        }

        /**
         * 启用返回
         */
        @JavascriptInterface
        fun toPortrait() {
            enabledBack()
        }

        @JavascriptInterface
        fun enabledBack(){
            // The activity's enabledGoBack flag is the only state this changes.
            if(activity != null){
                activity.enabledGoBack = true
            }
        }
        @JavascriptInterface
        fun disabledBack(){
            if(activity != null){
                activity.enabledGoBack = false
            }
        }
        // Sets the flag read by getWebLoadComplete, then calls tryFlushPushRoute before
        // onWebContentLoaded, in that order.
        @JavascriptInterface
        fun webLoadComplete(){
            webContentLoadState = true
            activity.tryFlushPushRoute()
            activity.onWebContentLoaded()
        }

        /**
         * 启动游戏webview
         */
        @JavascriptInterface
        fun toGameWebview(
            text: String
        ) {
            // Launches the game activity with orientation "auto". Unlike the three-argument
            // overload, it does not set game_button_text, returningFromGameWebview or
            // platformCode.
            if (text.isNullOrEmpty()) return
            val orientation:String = "auto"
            ThreadUtils.runOnUiThread {
                val intent = Intent(activity, X5GameWebViewActivity::class.java)
                intent.putExtra("url", text)
                intent.putExtra("orientation", orientation)
                activity.startActivity(intent)

            }
        }

        /**
         * 获取 scheme 信息
         */
        @JavascriptInterface
        fun getSchemeInfo(): String {
            // Reads SCHEME_INFO without clearing it, unlike getSchemeInfoAll.
            return MMKVUtils.getString("SCHEME_INFO","")
        }

        /**
         * 获取网页 scheme 信息，读取后清空
         */
        @JavascriptInterface
        fun getSchemeInfoAll(): String {
            var schemeInfo: String
            // The read and the clear happen under one lock on this JSInterface, so two concurrent
            // callers of this method cannot both receive the same value; the second one gets "".
            // The clear is skipped when nothing was stored.
            synchronized(this@JSInterface) {
                schemeInfo = MMKVUtils.getString("SCHEME_INFO_WEB", "")
                if (!StringUtils.isEmpty(schemeInfo)) {
                    MMKVUtils.putString("SCHEME_INFO_WEB", "")
                }
            }
            return schemeInfo
        }

        /**
         * 获取快捷登录配置 JSON
         */
        @JavascriptInterface
        fun getAppQuickLoginJson():String{
            // Returns the quickLoginJson string resource unparsed.
            return activity.getString(R.string.quickLoginJson)
        }

        /**
         * 启动游戏webview
         */
        @JavascriptInterface
        fun toGameWebview(
            text: String,
            orientation:String
        ) {
            // Delegates with an empty platformCode.
            toGameWebview(text, orientation, "")
        }

        @JavascriptInterface
        fun toGameWebview(
            text: String,
            orientation:String,
            platformCode:String
        ) {
            // Empty URLs are ignored. On the UI thread, the return label is chosen from the
            // current page: a URL containing "home/allOnlineGames" gives "Lobby", anything else
            // "Home". The label is saved before launch, the activity's return flag and
            // platformCode are set, and url, orientation and platformCode are passed as extras.
            if (text.isNullOrEmpty()) return
            ThreadUtils.runOnUiThread {
                if(activity != null){
                    val returnButtonText = if (webViewManager.getCurrentUrl().contains("home/allOnlineGames")) "Lobby" else "Home"
                    MMKV.defaultMMKV().putString("game_button_text", returnButtonText)
                    activity.returningFromGameWebview = true
                    val intent = Intent(activity, X5GameWebViewActivity::class.java)
                    activity.platformCode = platformCode
                    intent.putExtra("url", text)
                    intent.putExtra("orientation", orientation)
                    intent.putExtra("platformCode", platformCode)
                    activity.startActivity(intent)
                }
            }
        }

        @JavascriptInterface
        fun getFcmToken(): String {
            // Returns only the cached "fcm_token" value, or "" if none is stored; requestFcmToken
            // fetches a current token.
            return MMKV.defaultMMKV().decodeString("fcm_token") ?: ""
        }

        /**
         * 请求 FCM Token，获取后回调网页 window.androidBridge.<callbackName>()
         */
        @JavascriptInterface
        fun requestFcmToken(callbackName: String) {
            if (callbackName.isNullOrEmpty()) return
            val callbackKey = JSONObject.quote(callbackName).replace("%", "\\u0025")
            FCMUtils.getToken { token ->
                val escapedToken = (token ?: "")
                    .replace("\\", "\\\\")
                    .replace("'", "\\'")
                activity.runOnUiThread {
                    val js = "javascript:window.androidBridge && window.androidBridge[$callbackKey] && window.androidBridge[$callbackKey]('$escapedToken')"
                    activity.loadjsCall(js)
                }
            }
        }
    }

    // 对外暴露 jsInterface 供外部访问
    private val jsInterfaceInstance: JSInterface = JSInterface()
    /**
     * Always returns the single instance created with this manager, so the LINE launcher
     * registration and the per-instance state exist once per manager.
     */
    fun getJSInterface(): JSInterface = jsInterfaceInstance
}
