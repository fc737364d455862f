/*
 * Picks the first entry from an ordered list of URLs whose hostname is not judged DNS-hijacked. It
 * resolves each hostname through the system resolver and through the resolver returned by
 * SecureHttpClient.getDnsResolver, running both at once. A hostname counts as hijacked only when
 * both lookups return addresses and the two address sets share none. Failed, empty or timed-out
 * lookups yield an empty list, which counts as not hijacked. Hijacks and failures are logged and
 * reported through SentryUtils.
 */
package com.ic.ok222_068a.utils

import android.content.Context
import android.util.Log
import com.blankj.utilcode.util.NetworkUtils
import com.ic.ok222_068a.dns.SecureHttpClient
import com.ic.ok222_068a.sentry.SentryUtils
import io.sentry.SentryLevel
import java.net.InetAddress
import java.net.URL
import java.net.UnknownHostException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * DNS劫持检测工具类
 *
 * 功能：
 * - 检测域名是否被劫持
 * - 对比系统DNS和SecureDNS解析结果
 * - 自动选择第一个可用域名
 *
 * 原理：
 * 1. 使用系统DNS解析域名获取IP
 * 2. 使用SecureDNS解析域名获取IP
 * 3. 对比两个IP集合是否有交集
 * 4. 如果没有交集，说明域名被劫持
 */
object DnsHijackDetector {

    private const val TAG = "DnsHijackDetector"
    /**
     * Milliseconds; each resolver's wait is bounded by this separately, and since both run
     * concurrently one hostname check normally waits about this long at most.
     */
    private const val DNS_TIMEOUT = 2000L

    /**
     * 对域名列表逐个进行DNS劫持检测
     *
     * @param context 上下文
     * @param domains 原始域名列表
     * @return 第一个可用域名，如果全部不可用则返回null；检测异常时返回第一个域名
     *
     * 说明：
     * 1. 找到第一个可用域名后立即返回
     * 2. 检测失败时继续检测下一个域名
     */
    suspend fun detectDnsHijack(
        context: Context,
        domains: List<String>
    ): String? {
        // Domains are checked in list order and the loop stops at the first one judged not
        // hijacked, so later entries are never resolved.
        try {
            // 逐个检测域名（带超时）
            for (domain in domains) {
                val hostname = extractHostname(domain)
                if (hostname != null && !hostname.isEmpty()) {
                    val isHijacked = detectDnsHijackForHostnameBlocking(context, hostname)

                    when (isHijacked) {
                        false -> {
                            // Returns the caller's full entry string, not the extracted hostname.
                            return domain
                        }
                        true -> {
                            Log.w(TAG, "域名被劫持，继续检测下一个: $domain")
                            SentryUtils.reportHighFreqStage(
                                "dns_detect",
                                "域名被劫持: ${SentryUtils.sanitizeUrl(domain)}"
                            )
                        }
                        null -> {
                            Log.w(TAG, "域名检测失败，继续检测下一个: $domain")
                        }
                    }
                } else {
                    Log.w(TAG, "无法从URL提取域名，跳过: $domain")
                }
            }

            Log.w(TAG, "所有域名都不可达")
            SentryUtils.addBreadcrumb(
                "domain.dns_detect",
                "DNS 劫持检测：所有域名都不可达 (共 ${domains.size} 个)",
                SentryLevel.WARNING
            )
            // Also reached with an empty list, or when every entry was skipped or judged hijacked.
            return null
        } catch (e: Exception) {
            // Rethrown so that cancelling the caller ends the search instead of being turned into
            // the fallback result.
            if (e is CancellationException) throw e
            // The fallback is domains.firstOrNull(), which is still null for an empty list.
            Log.e(TAG, "域名列表DNS劫持检测异常", e)
            SentryUtils.reportDomainStage(
                "dns_detect",
                "域名列表DNS劫持检测异常",
                e
            )
            // 异常时返回第一个域名作为fallback
            return domains.firstOrNull()
        }
    }

    /**
     * 阻塞式检测单个域名是否被劫持
     *
     * @param context 上下文
     * @param hostname 域名主机名
     * @return true表示被劫持，false表示正常或检测失败
     *
     * 说明：
     * 使用协程并发执行系统DNS和SecureDNS解析，减少总检测时间
     */
    private suspend fun detectDnsHijackForHostnameBlocking(context: Context, hostname: String): Boolean? {
        return withContext(Dispatchers.IO) {
            try {
                // 并发执行系统DNS和SecureDNS解析
                val systemDnsJob = async { resolveWithSystemDnsNonBlocking(hostname) }
                // Both jobs start before either is awaited, so the two lookups overlap instead of
                // running one after the other.
                val secureDnsJob = async { resolveWithSecureDnsNonBlocking(context, hostname) }

                val systemIps = systemDnsJob.await()
                val secureIps = secureDnsJob.await()

                // 如果任一解析失败，按未劫持处理
                if (systemIps.isEmpty() || secureIps.isEmpty()) {
                    // For example, a system lookup that times out gives an empty list, and the
                    // hostname is then treated as usable whatever the secure resolver returned.
                    return@withContext false // 保守策略：使用原始域名
                }

                // 检查两个IP集合是否有交集
                val systemIpSet = systemIps.toSet()
                val secureIpSet = secureIps.toSet()
                val intersection = systemIpSet.intersect(secureIpSet)

                intersection.isEmpty()
            } catch (e: Exception) {
                Log.e(TAG, "DNS劫持检测异常: $hostname", e)
                SentryUtils.addBreadcrumb(
                    "domain.dns_detect",
                    "DNS劫持检测异常: $hostname - ${e.message}",
                    SentryLevel.WARNING
                )
                // Any error here makes the hostname count as usable.
                false // 保守策略：使用原始域名
            }
        }
    }

    /**
     * 从URL中提取域名主机名
     *
     * @param url 完整URL
     * @return 域名主机名
     */
    private fun extractHostname(url: String): String? {
        return try {
            URL(url).host
        } catch (e: Exception) {
            Log.e(TAG, "提取域名失败: $url", e)
            null
        }
    }

    /**
     * 检查是否有网络连接
     */
    private fun isNetworkAvailable(context: Context): Boolean {
        return NetworkUtils.isConnected()
    }

    /**
     * 使用含超时的纯非阻塞方式解析域名（系统DNS）
     */
    @OptIn(DelicateCoroutinesApi::class)
    private suspend fun resolveWithSystemDnsNonBlocking(hostname: String): List<String> =
        withContext(Dispatchers.IO) {
            try {
                // withTimeoutOrNull returns null after DNS_TIMEOUT, and the elvis branch turns
                // that into an empty list.
                withTimeoutOrNull(DNS_TIMEOUT) {
                    // The lookup blocks and ignores cancellation, so it runs outside this scope and
                    // only the wait for it is timed out.
                    val addresses = GlobalScope.async(Dispatchers.IO) { InetAddress.getAllByName(hostname) }.await()
                    addresses.map { it.hostAddress }
                } ?: run {
                    Log.w(TAG, "系统DNS解析超时: $hostname")
                    emptyList()
                }
            } catch (e: UnknownHostException) {
                // getAllByName throws this when the name cannot be resolved; await rethrows it
                // here.
                Log.e(TAG, "系统DNS解析失败 - 域名不存在: $hostname")
                emptyList()
            } catch (e: Exception) {
                Log.e(TAG, "系统DNS解析异常: $hostname", e)
                emptyList()
            }
        }

    /**
     * 使用含超时的纯非阻塞方式解析域名（SecureDNS）
     */
    private suspend fun resolveWithSecureDnsNonBlocking(context: Context, hostname: String): List<String> =
        withContext(Dispatchers.IO) {
            try {
                withTimeoutOrNull(DNS_TIMEOUT) {
                    // Its result is mapped to textual addresses so that it can be compared with
                    // the system result as strings.
                    val inetAddresses = SecureHttpClient.getDnsResolver(context).lookup(hostname)
                    inetAddresses.map { it.hostAddress }
                } ?: run {
                    Log.w(TAG, "SecureDns解析超时: $hostname")
                    emptyList()
                }
            } catch (e: Exception) {
                Log.e(TAG, "SecureDns解析失败: $hostname", e)
                emptyList()
            }
        }

}
