/*
 * Builds one DnsOverHttps resolver on first use and shares it. Double-checked locking on the
 * volatile field lets concurrent first callers build only one resolver. The resolver queries
 * secureDnsUrl through a client with a 2-second call timeout, asks for IPv4 only and also returns
 * private addresses. The context is read only on the first call.
 */
package com.ic.ok222_068a.dns

import android.content.Context
import com.ic.ok222_068a.R
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps
import java.util.concurrent.TimeUnit

/**
 * DNS over HTTPS ("SecureDNS") at the `secureDnsUrl` setting, to compare with the system's answers.
 */
object SecureHttpClient {

    @Volatile
    private var resolver: DnsOverHttps? = null

    fun getDnsResolver(context: Context): DnsOverHttps {
        return resolver ?: synchronized(this) {
            resolver ?: DnsOverHttps.Builder()
                .client(OkHttpClient.Builder().callTimeout(2, TimeUnit.SECONDS).build())
                .url(context.getString(R.string.secureDnsUrl).toHttpUrl())
                .includeIPv6(false)
                .resolvePrivateAddresses(true)
                .build()
                .also { resolver = it }
        }
    }
}
