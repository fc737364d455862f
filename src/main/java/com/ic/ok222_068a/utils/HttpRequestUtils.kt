/*
 * Sends blocking GET and JSON POST requests with OkHttp. Each request gets a User-Agent built from
 * the package name and version name, plus a total timeout for that call. get and post only build
 * the request. execute sends it, reads the whole body into a string and turns any exception into a
 * logged null, so callers can tell a transport failure (null) from an HTTP error (a non-2xx
 * Response).
 */
package com.ic.ok222_068a.utils

import android.content.Context
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.LogUtils
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * Blocking HTTP calls for IO threads. Each returns the response, or null when the request could
 * not be made at all.
 */
object HttpRequestUtils {

    private const val TAG = "HttpRequestUtils"
    private const val DEFAULT_TIMEOUT = 15000L
    private val JSON = "application/json; charset=utf-8".toMediaType()
    /**
     * One client is created on first use. Each call derives a copy from it with newBuilder, and
     * the copies share its connection pool.
     */
    private val client by lazy { OkHttpClient() }

    class Response(val code: Int, val body: String) {
        /**
         * Only 2xx counts: a 304 or 404 still returns a Response, but not a successful one.
         */
        val isSuccessful: Boolean get() = code in 200..299
    }

    fun get(context: Context, url: String, customTimeout: Long = DEFAULT_TIMEOUT): Response? {
        return execute(context, Request.Builder().url(url).get(), customTimeout)
    }

    fun post(
        context: Context,
        url: String,
        jsonData: String,
        customHeaders: Map<String, String> = emptyMap(),
        customTimeout: Long = DEFAULT_TIMEOUT
    ): Response? {
        val builder = Request.Builder().url(url).post(jsonData.toRequestBody(JSON))
        // header replaces earlier values of the same name, so execute later overrides any
        // User-Agent a caller passes here.
        customHeaders.forEach { (name, value) -> builder.header(name, value) }
        return execute(context, builder, customTimeout)
    }

    private fun execute(context: Context, builder: Request.Builder, timeout: Long): Response? {
        return try {
            val request = builder
                .header("User-Agent", "${context.packageName}/${AppUtils.getAppVersionName()}")
                .build()
            // callTimeout bounds the whole call, from connecting through reading the body; it is
            // 15 000 ms by default.
            val call = client.newBuilder().callTimeout(timeout, TimeUnit.MILLISECONDS).build().newCall(request)
            // use closes the response, and a missing body becomes an empty string.
            call.execute().use { Response(it.code, it.body?.string() ?: "") }
        } catch (e: Exception) {
            LogUtils.w(TAG, "request failed: ${e.message}")
            null
        }
    }
}
