/*
 * Chooses a working base host for the app from comma-separated URL lists, which may be
 * Base64-encoded, and keeps the choice in shared static state. init first checks only the first
 * entry of the cached list. If that fails, performOriginalVerificationAsync checks the local
 * resource list, then a remote list fetched and RSA-decrypted by getOssUrl, and finally hands
 * control to the registered VerificationFallbackListener. Each host check posts an encrypted
 * payload through runVerificationRequest and tryApiEndpoint. On success it sets isVerify and calls
 * setCurrentHost, which keeps the fastest host and writes the winner-first order to MMKV under
 * CURRENT_URL. preHost returns a host at once without any network check, and fallbackToNextHost
 * steps through untried candidates after page-load failures.
 */
package com.ic.ok222_068a

import android.content.Context
import android.util.Base64
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.StringUtils
import com.ic.ok222_068a.sentry.SentryUtils
import com.ic.ok222_068a.utils.DnsHijackDetector
import com.ic.ok222_068a.utils.HttpRequestUtils
import com.ic.ok222_068a.utils.MMKVUtils
import com.ic.ok222_068a.utils.RSAUtils
import com.ic.ok222_068a.utils.SecureKeyManager
import io.sentry.SentryLevel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.net.URL
import java.nio.charset.Charset
import java.util.UUID

/**
 * 域名验证管理器
 * 支持多主机配置和验证
 */
class HostURLManager private constructor() {

    companion object {

        // 这些字符串看起来像密钥，但实际用不到
        private val dummyKey1 = "FAKE_KEY_SEGMENT_FOR_OBFUSCATION_PURPOSE_ONLY"
        private val dummyKey2 = "ANOTHER_DUMMY_STRING_TO_CONFUSE_REVERSE_ENGINEERS"

        /**
         * Smallest elapsed time in ms accepted since the last init reset; setCurrentHost only
         * accepts a strictly smaller value.
         */
        @Volatile
        var currentWaitTime: Long? = null

        @Volatile
        var hosts: Map<String, String>? = null

        @Volatile
        private var ossHosts: Map<String, String>? = null

        /**
         * Becomes true inside tryApiEndpoint when any host check succeeds. init resets it, and so
         * does fallbackToNextHost when every candidate has been tried.
         */
        @Volatile
        var isVerify = false

        /**
         * Full configured URL of the chosen host. setCurrentHost, fallbackToNextHost, preHost and
         * init's error path assign it.
         */
        @Volatile
        var currentHost: String? = null

        // 主机切换监听器
        @Volatile
        var hostChangeListener: ((String) -> Unit)? = null

        // 已尝试过的验证通过域名（用于错误页列表点击时避免重复探测）
        private val triedHosts = mutableSetOf<String>()

        // 兜底验证监听器（由外部注册）
        @Volatile
        private var fallbackListener: VerificationFallbackListener? = null

        /**
         * Singleton that holds the weak context reference and the request helpers used by the
         * companion's verification code.
         */
        val instance = HostURLManager()

        /**
         * Read again from SecureKeyManager on every access; nothing is cached here.
         */
        private val publicKey: String
            get() = SecureKeyManager.getObfuscatedPublicKey()

        private val privateKey: String
            get() = SecureKeyManager.getObfuscatedPrivateKey()

        private fun validateKeyIntegrity(key: String): Boolean {
            return SecureKeyManager.validateKeyIntegrity(key)
        }

        /**
         * Base64解码URL（如果是Base64的话）
         */
        private fun decodeUrlIfNeeded(url: String): String {
            // Strings starting with "http" pass through unchanged, and anything else is tried as
            // Base64. If decoding throws, the original string is returned and a warning is
            // reported, so callers always get a usable string.
            if (!url.startsWith("http")) {
                try {
                    val bytes = Base64.decode(url, Base64.DEFAULT)
                    return String(bytes, Charset.forName("utf-8"))
                } catch (e: Exception) {
                    e.printStackTrace()
                    SentryUtils.reportDomainStage("decode_url", "URL Base64 解码失败", e, SentryLevel.WARNING)
                }
            }
            return url
        }

        /**
         * 验证主机配置，失败时依次走远程配置与劫持检测兜底
         */
        private suspend fun performOriginalVerificationAsync(urlList: String, context: Context) {
            // Returns at once when some host has already been verified.
            if (isVerify) return

            try {

                // 解码URL（Base64解码）
                val decodedUrl = decodeUrlIfNeeded(urlList)

                // 解析并去除尾部连续空项
                hosts = parseAndTrimHosts(decodedUrl)

                LogUtils.d("HostURLManager", "解析到${hosts?.size ?: 0}个主机")

                // 优先验证本地配置的主机
                val localVerificationResult = verifyHostMap(hosts ?: emptyMap())
                if (localVerificationResult) {
                    return
                }

                // 本地验证失败后，再获取远程配置（避免启动阻塞）
                val decodeData = getOssUrl()
                LogUtils.d("HostURLManager", "解析到的远程配置$decodeData")

                // isVerify is checked again because a concurrent verification may have succeeded
                // while the remote fetch was running.
                if (!isVerify && decodeData.isNotEmpty()) {
                    ossHosts = decodeUrlIfNeeded(decodeData).let { parseAndTrimHosts(it) }

                    // 验证远程主机配置
                    val ossVerificationResult = verifyHostMap(ossHosts ?: emptyMap())
                    if (ossVerificationResult) {
                        return
                    }
                }

                LogUtils.d("HostURLManager","准备进行劫持验证")
                // 所有域名都不可用时，检查是否已有验证通过的主机，若已有则跳过误报
                if (isVerify) return

                val listener = fallbackListener
                // With no listener registered, the whole fallback chain is skipped and nothing is
                // reported upward.
                if (listener == null) {
                    LogUtils.w("HostURLManager", "未注册 VerificationFallbackListener，兜底链路跳过")
                    return
                }
                // updateUrl 配置为空时跳过探测，直接走兜底
                if (StringUtils.isEmpty(context.getString(R.string.updateUrl))) {
                    LogUtils.d("HostURLManager", "updateUrl未配置，走兜底逻辑")
                    listener.onAllHostsUnreachable()
                    return
                }

                // updateUrl 已配置 + 域名全不可用 → 走 DnsHijackDetector
                val updateUrlList = context.getString(R.string.updateUrl).split(",")
                LogUtils.d("HostURLManager", "进行劫持验证")
                val verifiedUrlNode = DnsHijackDetector.detectDnsHijack(context, updateUrlList)
                LogUtils.d("HostURLManager", "劫持验证结果$verifiedUrlNode")
                if (verifiedUrlNode.isNullOrEmpty()) {
                    listener.onAllHostsUnreachable()
                    return
                }
                val domain = if (verifiedUrlNode.endsWith("/")) verifiedUrlNode else "$verifiedUrlNode/"
                listener.onUpdateUrlVerified(domain)
            } catch (e: Exception) {
                LogUtils.e("HostURLManager", "域名验证过程异常", e)
                SentryUtils.reportDomainStage("verify_flow", "域名验证过程异常", e)
            }
        }

        /**
         * 解析主机列表并去除尾部空项，返回 完整URL -> 协议://主机 的映射
         */
        private fun parseAndTrimHosts(urlList: String): Map<String, String> {
            // LinkedHashMap keeps input order. preHost and init depend on this, because they treat
            // the first key as the preferred host.
            val result = LinkedHashMap<String, String>()
            // Trailing empty pieces are dropped here, and inner empty pieces are skipped by the
            // check below. Example: "a,,b," gives keys a and b.
            val parts = Regex(",").split(urlList).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (part in parts) {
                if (part.isNotEmpty()) {
                    val url = part.trim()
                    val domain = try {
                        val parsed = URL(url)
                        parsed.protocol + "://" + parsed.host
                    } catch (e: Exception) {
                        "https://" + ensureHttpsUrl(url).substringAfter("://").substringBefore("/")
                    }
                    result[url] = domain
                }
            }
            return result
        }

        private fun persistHostOrderWithWinner(winnerHost: String) {
            // 获取当前配置中的所有URL
            val allUrls = mutableSetOf<String>()

            // 添加赢家主机，放在首位
            allUrls.add(winnerHost)

            // 添加其他已配置的主机
            hosts?.keys?.let { allUrls.addAll(it) }
            // Remote keys are merged into the persisted list, so the next preHost or init treats
            // them as local entries.
            ossHosts?.keys?.let { allUrls.addAll(it) }

            // 将所有URL转换为逗号分隔的字符串
            val orderedUrls = allUrls.joinToString(",")

            // 保存到MMKV
            MMKVUtils.putString("CURRENT_URL", orderedUrls, null)

            // 重新解析hosts配置（不修改原始的ossHosts，避免影响验证流程）
            hosts = parseAndTrimHosts(orderedUrls)
        }

        // LogUtils 不可用（LinkageError）时静默忽略日志
        private fun safeLogD(tag: String, msg: String) {
            // Lets fallbackToNextHost log without failing when LogUtils cannot be linked. All
            // other errors still propagate.
            try {
                LogUtils.d(tag, msg)
            } catch (_: LinkageError) {
            }
        }

        private fun safeLogW(tag: String, msg: String) {
            try {
                LogUtils.w(tag, msg)
            } catch (_: LinkageError) {
            }
        }

        /**
         * 获取OSS远程配置
         */
        private suspend fun getOssUrl(): String {
            // Pipeline: RSA-decrypt the ossUrl resource into a config URL, GET it with a 5 s
            // timeout, then RSA-decrypt the body. Every failing step returns an empty string,
            // which the caller treats as no remote list.
            try {
                val context = instance.getContext()
                if (context == null) {
                    LogUtils.w("HostURLManager", "Context为空，无法获取OSS URL")
                    return ""
                }

                // 解密OSS URL
                val ossUrl = context.getString(R.string.ossUrl).trim()
                if (ossUrl.isEmpty()) {
                    LogUtils.w("HostURLManager", "OSS URL配置为空")
                    return ""
                }

                val privateKeyStr = privateKey
                // The key is checked by SecureKeyManager before use; if it fails, no request is
                // made.
                if (!validateKeyIntegrity(privateKeyStr)) {
                    LogUtils.w("HostURLManager", "私钥验证失败")
                    return ""
                }

                // An empty decryption result is treated as failure instead of being requested as a
                // URL.
                val decryptedOssUrl = RSAUtils.decrypt(privateKeyStr, ossUrl)
                if (decryptedOssUrl.isEmpty()) {
                    LogUtils.w("HostURLManager", "解密失败")
                    return ""
                }

                LogUtils.d("HostURLManager", "解密后的OSS URL: $decryptedOssUrl")

                try {
                    // 请求OSS配置
                    val response = HttpRequestUtils.get(
                        context = context,
                        url = decryptedOssUrl,
                        customTimeout = 5000L
                    )

                    if (response == null || !response.isSuccessful) {
                        LogUtils.w("HostURLManager", "OSS URL请求失败，状态码: ${response?.code ?: -1}")
                        return ""
                    }

                    val responseData = response.body.trim()
                    if (responseData.isEmpty()) {
                        LogUtils.w("HostURLManager", "OSS URL响应内容为空")
                        return ""
                    }

                    LogUtils.d("HostURLManager", "OSS URL请求成功，内容长度: ${responseData.length}")
                    // The decrypted body is returned as is. The caller then Base64-decodes it if
                    // needed and parses it as a comma-separated list.
                    return RSAUtils.decrypt(privateKeyStr, responseData)

                } catch (e: Exception) {
                    LogUtils.w("HostURLManager", "OSS URL请求失败: ${e.message}")
                    return ""
                }
            } catch (e: Exception) {
                LogUtils.e("HostURLManager", "获取OSS URL失败", e)
                SentryUtils.reportHighFreqStage("oss_fetch", "获取OSS URL失败", e)
                return ""
            }
        }

        /**
         * 提取 domain（host 部分，不含 scheme/port/path）。失败返回 null。
         */
        private fun domainOf(url: String): String? = try {
            // The host is lowercased so domains compare without regard to case. A malformed URL
            // returns null and is left out of comparisons.
            URL(url).host?.lowercase()
        } catch (_: Exception) {
            null
        }

        private fun ensureHttpsUrl(url: String): String = when {
            url.startsWith("https://") -> url
            url.startsWith("http://") -> url.replace("http://", "https://")
            else -> "https://$url"
        }

        /**
         * 从hosts中查找包含指定URL的完整URL
         */
        private fun findFullUrl(shortUrl: String): String? {
            return hosts?.keys?.firstOrNull { it.contains(shortUrl) }
                ?: ossHosts?.keys?.firstOrNull { it.contains(shortUrl) }
        }

        /**
         * 验证一组主机：并发启动所有验证请求，任一通过即返回 true。
         */
        private suspend fun verifyHostMap(hostMap: Map<String, String>): Boolean = coroutineScope {
            // An empty map returns false without launching any child coroutine.
            if (hostMap.isEmpty()) return@coroutineScope false
            LogUtils.d("HostURLManager", "开始并发验证${hostMap.size}个主机的可用性")

            // Snapshot taken before the checks, because successful requests overwrite currentHost
            // during this call.
            val priorHost = currentHost

            // 每条 entry 产出验证通过的 URL，失败为 null
            val results = hostMap.map { (fullUrl, domain) ->
                async {
                    try {
                        var urlToVerify = domain.removeSuffix("#/index")
                        if (urlToVerify.isEmpty()) return@async null
                        if (!urlToVerify.endsWith("/")) {
                            urlToVerify = "$urlToVerify/"
                        }

                        LogUtils.d("HostURLManager", "验证主机: $urlToVerify (域名: $domain)")
                        verifySingleHostAsync(listOf(urlToVerify))
                    } catch (e: Exception) {
                        LogUtils.e("HostURLManager", "验证主机时出错: $fullUrl", e)
                        null
                    }
                }
            }.awaitAll().filterNotNull()
            val anySuccess = results.isNotEmpty()

            // 原主机的域名未通过校验而已有其他主机通过时，通知切换到新的 currentHost
            val priorDomain = priorHost?.let { domainOf(it) }
            val successDomains = results.mapNotNull { domainOf(it) }.toSet()
            val priorPassed = priorDomain != null && priorDomain in successDomains
            // The listener fires only if a prior host existed, its domain failed, something else
            // passed, and setCurrentHost actually moved currentHost. A rejected slower time leaves
            // it unchanged, so no event is sent.
            if (anySuccess && !priorPassed && priorHost != null) {
                val newHost = currentHost
                if (!newHost.isNullOrEmpty() && newHost != priorHost) {
                    LogUtils.w("HostURLManager", "WebView 域名未通过校验，触发切换: $priorHost -> $newHost")
                    hostChangeListener?.invoke(newHost)
                }
            }
            anySuccess
        }

        /**
         * 依次验证主机URL列表，返回首个验证通过的URL
         */
        private suspend fun verifySingleHostAsync(hostUrls: List<String>): String? = withContext(Dispatchers.IO) {
            // Tries URLs in order and stops at the first success. verifyHostMap always passes a
            // single-element list.
            try {
                if (hostUrls.isEmpty()) {
                    LogUtils.w("HostURLManager", "主机URL列表为空")
                    return@withContext null
                }

                for (hostUrl in hostUrls) {
                    try {
                        val fullUrl = ensureHttpsUrl(hostUrl)
                        val finalUrl = if (fullUrl.endsWith("/")) fullUrl else "$fullUrl/"
                        // A new payload is generated for every attempt.
                        val data = instance.generateUploadData()
                        val isValid = try {
                            // t0 is taken after the payload is built. The elapsed time measured
                            // from here to the end of the POST becomes the wait time that
                            // setCurrentHost compares.
                            val t0 = System.currentTimeMillis()
                            val result = instance.runVerificationRequest(finalUrl, data, t0)
                            LogUtils.d("HostURLManager", "主机验证结果: $finalUrl, ${if (App.fromK) "KC" else "IC"}: $result")
                            result
                        } catch (e: Exception) {
                            false
                        }
                        if (isValid) {
                            LogUtils.d("HostURLManager", "找到验证成功的主机URL: $finalUrl")
                            return@withContext finalUrl
                        } else {
                            LogUtils.w("HostURLManager", "主机URL验证失败: $finalUrl")
                            SentryUtils.reportHighFreqStage("verify_host", "主机URL验证失败: ${SentryUtils.sanitizeUrl(finalUrl)}")
                        }
                    } catch (e: Exception) {
                        SentryUtils.reportHighFreqStage("verify_host", "主机URL验证异常: ${SentryUtils.sanitizeUrl(hostUrl)}", e)
                    }
                }
                LogUtils.w("HostURLManager", "所有主机URL都验证失败")
                null
            } catch (e: Exception) {
                LogUtils.e("HostURLManager", "验证主机URL列表时出错", e)
                SentryUtils.addBreadcrumb(
                    category = "domain.verify_host",
                    message = "验证主机URL列表时出错: ${e.message}",
                    level = SentryLevel.WARNING
                )
                null
            }
        }

        /**
         * 切换到下一个未尝试过的候选主机，全部尝试过时返回 null
         */
        fun fallbackToNextHost(): String? {
            // Candidates are local keys followed by remote keys, without duplicates. Example: keys
            // a and b with currentHost a gives b; the next call marks b as tried, finds nothing
            // left, and returns null.
            synchronized(HostURLManager::class.java) {
                val allHosts = mutableSetOf<String>()
                hosts?.keys?.let { allHosts.addAll(it) }
                ossHosts?.keys?.let { allHosts.addAll(it) }
                val candidates = allHosts.toList()
                if (candidates.isEmpty()) return null

                currentHost?.let { triedHosts.add(it) }

                val next = candidates.firstOrNull { it !in triedHosts }
                if (next == null) {
                    // Clearing isVerify keeps the next performOriginalVerificationAsync from
                    // returning early.
                    isVerify = false
                    safeLogW("HostURLManager", "所有候选域名已穷尽，错误页兜底")
                    SentryUtils.addBreadcrumb(
                        category = "domain.fallback_exhausted",
                        message = "所有候选域名已穷尽 (共 ${candidates.size} 个)，错误页兜底",
                        level = SentryLevel.WARNING
                    )
                    return null
                }
                currentHost = next
                triedHosts.add(next)
                safeLogD("HostURLManager", "WebView 失败，切换到下一条: $next (已尝试 ${triedHosts.size}/${candidates.size})")
                return next
            }
        }

        /**
         * 设置当前最快主机（已同步）
         */
        fun setCurrentHost(waitTime: Long, host: String) {
            // Only a strictly faster time replaces the current one. Example: 300 ms is set, 500 ms
            // is ignored, and 200 ms replaces it.
            synchronized(HostURLManager::class.java) {
                if (currentWaitTime != null && waitTime >= currentWaitTime!!) return
                currentWaitTime = waitTime
                // currentWaitTime is already updated here. A time of exactly 1, or a call while
                // isVerify is false, leaves currentHost and the cache unchanged.
                if (waitTime == 1L || !isVerify) return

                // 找到完整的URL
                val finalHost = findFullUrl(host) ?: host
                currentHost = finalHost

                // 持久化顺序（winner 置顶 + 原列表拼接）到 MMKV，下次启动首项即 winner
                // init 会优先用首项做单点校验
                persistHostOrderWithWinner(finalHost)

                LogUtils.d("HostURLManager", "验证最快域名: $finalHost, ${waitTime}ms（仅写缓存，不reload）")
            }
        }

        /**
         * 检查服务结果
         */
        fun checkServiceResult(response: String): Boolean {
            // Only a JSON object whose "code" is 10000 passes. A missing code reads as 0, and text
            // that is not JSON returns false.
            return try {
                val jsonObject = JSONObject(response)
                (jsonObject.optInt("code") == 10000)
            } catch (e: Exception) {
                false
            }
        }

        /**
         * 获取当前主机，未设置时立即按配置初始化
         */
        fun getCurrentHost(context: Context): String? {
            // Falls back to preHost, which picks a host from memory, cache or resources without a
            // network check.
            val result = currentHost ?: instance.preHost(context)
            LogUtils.d("HostURLManager", "获取链接: $result")
            return result
        }

        /**
         * 初始化管理器
         */
        suspend fun init(context: Context) {
            // The check state is set even when the device is offline and the method returns at
            // once.
            if (context is MainActivity) {
                context.setCheckState("check url")
            }
            // When offline, nothing is reset, so earlier hosts, currentHost and isVerify stay in
            // effect.
            if (!NetworkUtils.isConnected()) return
            withContext(Dispatchers.IO) {
                // Holds only the application context, weakly, for the request helpers.
                val appContext = WeakReference(context.applicationContext)

                // 加载缓存URL
                val cachedUrl = MMKVUtils.getString("CURRENT_URL")

                // 重置状态
                synchronized(HostURLManager::class.java) {
                    instance.contextRef = appContext
                    isVerify = false
                    currentWaitTime = null
                }

                try {
                    // ===== 快路径：使用缓存首项做单点校验 =====
                    // winner 置顶已落地 CURRENT_URL，首项即上次 winner
                    if (cachedUrl.isNotEmpty()) {
                        // Fast path: only the first cached entry, the last persisted winner, is
                        // checked.
                        hosts = parseAndTrimHosts(cachedUrl)
                        val firstFullUrl = hosts?.keys?.firstOrNull()
                        val firstDomain = firstFullUrl?.let { hosts?.get(it) }
                        if (firstFullUrl != null && firstDomain != null) {
                            val oneMap = mapOf(firstFullUrl to firstDomain)
                            // A pass means tryApiEndpoint has already set isVerify, and possibly
                            // currentHost.
                            if (verifyHostMap(oneMap)) {
                                // 首项验证通过（currentHost 已在验证成功时更新）→ 跳过全量扫描
                                LogUtils.d("HostURLManager", "缓存首项健康，跳过全量扫描")
                                return@withContext
                            }
                            // 首项不通 → 降级全量扫描
                            LogUtils.w("HostURLManager", "缓存首项不健康，进入全量扫描+兜底链")
                        }
                    }

                    // ===== 慢路径：全量扫描 + 兜底链 =====
                    performOriginalVerificationAsync(context.getString(R.string.webUrl), context)
                } catch (e: Exception) {
                    LogUtils.e("HostURLManager", "初始化异常，使用默认配置", e)
                    SentryUtils.reportDomainStage("init", "域名校验初始化异常，使用默认配置", e)
                    // On error, hosts is rebuilt from the resource list. Its first key is used
                    // only when no currentHost exists yet.
                    synchronized(HostURLManager::class.java) {
                        val fallback = context.getString(R.string.webUrl)
                        hosts = parseAndTrimHosts(decodeUrlIfNeeded(fallback))
                        val firstKey = hosts?.keys?.firstOrNull()
                        if (firstKey != null) {
                            if (currentHost == null) {
                                currentHost = firstKey
                                LogUtils.w("HostURLManager", "初始化异常兜底，使用首项: $firstKey")
                            } else {
                                LogUtils.w("HostURLManager", "初始化异常，保留已有 currentHost: $currentHost")
                            }
                        }
                    }
                }
            }
        }

        /**
         * Clears all shared state except the stored context reference.
         */
        internal fun resetForTest() {
            synchronized(HostURLManager::class.java) {
                hosts = null
                ossHosts = null
                currentHost = null
                currentWaitTime = null
                isVerify = false
                triedHosts.clear()
            }
        }

        fun resetTriedHosts() {
            synchronized(HostURLManager::class.java) {
                triedHosts.clear()
            }
        }

        /**
         * Seeds the shared maps and flags directly. currentWaitTime is left as it was.
         */
        internal fun seedForTest(
            seedHosts: Map<String, String>?,
            seedOssHosts: Map<String, String>?,
            seedCurrentHost: String?,
            seedIsVerify: Boolean
        ) {
            synchronized(HostURLManager::class.java) {
                hosts = seedHosts
                ossHosts = seedOssHosts
                currentHost = seedCurrentHost
                isVerify = seedIsVerify
                triedHosts.clear()
            }
        }

        /**
         * 设置兜底验证监听器
         */
        fun setVerificationFallbackListener(listener: VerificationFallbackListener?) {
            // Written without the lock; @Volatile makes the new listener visible to the
            // verification thread.
            fallbackListener = listener
        }
    }

    /**
     * Encrypts a random UUID with the public key. If the key check fails or encryption throws, a
     * plain UUID string is sent instead, and in the throwing case it is a newly generated one.
     */
    private fun generateUploadData(): String {
        return try {
            // 生成UUID并使用RSA加密
            val uuid = UUID.randomUUID().toString()
            val publicKeyStr = publicKey
            if (!validateKeyIntegrity(publicKeyStr)) {
                LogUtils.w("HostURLManager", "公钥验证失败，使用原始UUID")
                return uuid
            }
            RSAUtils.encrypt(publicKeyStr, uuid)
        } catch (e: Exception) {
            LogUtils.e("HostURLManager", "RSA加密失败，使用原始UUID", e)
            UUID.randomUUID().toString()
        }
    }

    /**
     * 执行验证请求
     */
    private suspend fun runVerificationRequest(url: String, data: String, t0: Long): Boolean = withContext(Dispatchers.IO) {
        // 根据App.fromK属性选择不同的API端点
        val isFromK = App.fromK
        // App.fromK is read on every call, so each request uses whichever endpoint the flag
        // selects at that moment.
        val apiEndpoint = if (isFromK) API_VERIFY_KC else API_VERIFY_IC
        val endpointName = if (isFromK) "KC" else "IC"

        LogUtils.d("HostURLManager", "根据App.fromK($isFromK)选择API: $endpointName")

        try {
            LogUtils.d("HostURLManager", "开始执行$endpointName API请求（10秒超时）")
            // 使用10秒超时
            val result = withTimeoutOrNull(10000L) {
                tryApiEndpoint(url + apiEndpoint, data, t0, apiEndpoint)
            } ?: false
            LogUtils.d("HostURLManager", "$endpointName API请求完成，结果: $result")
            result
        } catch (e: Exception) {
            LogUtils.e("HostURLManager", "$endpointName API请求执行失败", e)
            false
        }
    }


    /**
     * Relative paths that are appended to a base URL already ending in "/".
     */
    private val API_VERIFY_IC = "api/v/app/valid"
    private val API_VERIFY_KC = "api/grape/callback/common/app/valid"

    /**
     * 尝试指定的API端点
     */
    private suspend fun tryApiEndpoint(
        fullUrl: String,
        data: String,
        t0: Long,
        endpointName: String
    ): Boolean = withContext(Dispatchers.IO) {
        // Used only to time the failure log; success timing is measured from t0.
        val requestStartTime = System.currentTimeMillis() // 记录单个请求开始时间
        try {
            LogUtils.d("HostURLManager", "开始异步请求API: $fullUrl (${endpointName})")

            // Returns false without a request until init has stored a context.
            val context = getContext() ?: return@withContext false

            val response = HttpRequestUtils.post(
                context = context,
                url = fullUrl,
                jsonData = data,
                customHeaders = mapOf(
                    "Cache-Control" to "no-cache, no-store, must-revalidate",
                    "Pragma" to "no-cache",
                    "Expires" to "0"
                ),
                customTimeout = 10000L
            )

            val requestEndTime = System.currentTimeMillis() // 记录单个请求结束时间
            // A non-success status is treated the same as a missing body.
            val responseBody = response?.takeIf { it.isSuccessful }?.body

            if (responseBody == null || !checkServiceResult(responseBody)) {
                LogUtils.w("HostURLManager", "主机验证失败: $fullUrl ($endpointName), 响应为空或无效")
                false
            } else {
                // Must be set before setCurrentHost, because setCurrentHost ignores winners while
                // isVerify is false.
                isVerify = true
                setCurrentHost(requestEndTime - t0, fullUrl.substringBefore("/api"))
                LogUtils.d(
                    "HostURLManager",
                    "主机验证成功: $fullUrl ($endpointName), 响应时间: ${requestEndTime - t0}ms"
                )
                true
            }
        } catch (e: Exception) {
            val requestEndTime = System.currentTimeMillis()
            val responseTimeMs = requestEndTime - requestStartTime
            LogUtils.w(
                "HostURLManager",
                "API端点验证失败: $fullUrl ($endpointName), 耗时: ${responseTimeMs}ms",
                e
            )
            SentryUtils.reportHighFreqStage(
                "api_endpoint",
                "API端点验证失败: ${SentryUtils.sanitizeUrl(fullUrl)} ($endpointName), 耗时: ${responseTimeMs}ms",
                e
            )
            false
        }
    }

    /**
     * Order of preference: existing currentHost, the first key of in-memory hosts, the cached
     * CURRENT_URL, then the webUrl resource with entries trimmed and empty ones removed. No
     * network check takes place.
     */
    fun preHost(context: Context): String? {
        synchronized(HostURLManager::class.java) {
            if (currentHost != null) {
                return currentHost
            }

            // 若内存 hosts 已被 seedForTest 或 init 预填充（非空），直接取首项，不再读取缓存或配置。
            val existingHosts = hosts
            if (!existingHosts.isNullOrEmpty()) {
                currentHost = existingHosts.keys.first()
                return currentHost
            }

            var urlList = MMKVUtils.getString("CURRENT_URL")
            if (urlList.isEmpty()) {
                urlList = decodeUrlIfNeeded(context.getString(R.string.webUrl))
                    .split(",")
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .joinToString(",")
            }

            // 立即解析主机，不等待网络验证
            hosts = parseAndTrimHosts(urlList)

            // 立即设置默认主机，优先使用第一个
            currentHost = hosts?.keys?.firstOrNull()
            LogUtils.d("HostURLManager", "初始域名(立即使用): $currentHost")

            return currentHost
        }
    }

    private fun getContext(): Context? {
        return contextRef?.get()
    }

    /**
     * Set only by init; until then every request returns false.
     */
    private var contextRef: WeakReference<Context>? = null

    /**
     * 兜底验证回调接口
     */
    interface VerificationFallbackListener {
        /**
         * Called when no host passed and either updateUrl is empty or detection returned nothing.
         * When detection finds a URL, onUpdateUrlVerified receives it with a trailing slash.
         */
        fun onAllHostsUnreachable()
        // 已验证通过的安全域名（带尾部 / 兜底）
        suspend fun onUpdateUrlVerified(safeDomain: String)
    }
}
