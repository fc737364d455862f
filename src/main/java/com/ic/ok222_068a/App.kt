/*
 * Initializes the app's SDKs when the process starts. OpenInstall, MMKV and Firebase start in
 * every process. AppsFlyer, Adjust, Sentry, the LogUtils switch and the fromK flag are set only
 * when isMainProcess matches this process to the package name. The order inside onCreate matters:
 * MMKV.initialize runs before initFirebase, because the FCM token callback writes through
 * MMKV.defaultMMKV. The companion object holds a key segment and helper routines whose results
 * feed validateSegment, getPrivateKeySegment and getSegmentInfo.
 */
package com.ic.ok222_068a

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Application
import android.os.Process
import android.util.Log

import com.appsflyer.AppsFlyerLib
import com.blankj.utilcode.util.LogUtils
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import com.ic.ok222_068a.adjust.AdjustManager
import com.ic.ok222_068a.sentry.SentryReportPolicy
import com.tencent.mmkv.MMKV

import io.openinstall.api.OpenInstall
import io.sentry.Sentry
import io.sentry.android.core.AndroidLogger
import io.sentry.android.core.SentryAndroid

import java.security.MessageDigest

class App:Application() {
    companion object {
        private const val TAG = "App"

        // 私钥第四段
        internal val privateKeyPart4 = "PRIVATE_KEY_PART_4_PLACEHOLDER_REPLACE_WITH_THE_REAL_KEY_SEGMENT"
        // 伪造的混淆数据和组件
        private val dummyData1 = "jksahdjksahdueihz"
        private val dummyData2 = "Q2wE5rT6yU9iO1pL4kM7jH0gF3dS5"
        private val dummyArray = arrayOf("kL8jH0gF3", "dS6aV9bN2m", "Q5wE4rT7yU")

        /**
         * XORs each byte of dummyData2 with the 8-byte key, cycling it as key[i % 8], so the
         * result is as long as the input (29 bytes).
         */
        private fun performDummyXor(): ByteArray {
            val bytes1 = dummyData2.toByteArray()
            val key = byteArrayOf(0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08)
            val result = ByteArray(bytes1.size)

            for (i in bytes1.indices) {
                result[i] = (bytes1[i].toInt() xor key[i % key.size].toInt()).toByte()
            }
            return result
        }

        // 计算伪造的哈希值（模拟加密操作）
        private fun calculateDummyHash(): String {
            // Hashes dummyData1 with MD5 and writes each of the 16 bytes as two lowercase hex
            // digits, which gives 32 characters; if anything throws, it returns the 16-character
            // fallback string instead.
            return try {
                val digest = MessageDigest.getInstance("MD5")
                val hash = digest.digest(dummyData1.toByteArray())
                hash.joinToString("") { "%02x".format(it) }
            } catch (e: Exception) {
                "FAKE_HASH_RESULT"
            }
        }

        // 生成伪造的校验和（模拟完整性检查）
        private fun generateDummyChecksum(): Int {
            // Adds up the String.hashCode of the three entries; an Int overflow wraps around but
            // keeps the parity of the sum.
            return dummyArray.sumOf { it.hashCode() }
        }

        /**
         * 密钥段验证（包含伪装混淆逻辑）
         * @return 验证成功返回true
         */
        internal fun validateSegment(): Boolean {
            // The results of these three calls are thrown away; only the length check below
            // decides the return value.
            calculateDummyHash()
            performDummyXor()
            generateDummyChecksum()

            // A length above 50 already implies a non-empty string, so this is true only for 51 or
            // more characters.
            return privateKeyPart4.isNotEmpty() && privateKeyPart4.length > 50
        }

        /**
         * 密钥段转换（包含多重伪装层）
         * @return 私钥片段
         */
        internal fun getPrivateKeySegment(): String {
            val fakeHash = calculateDummyHash()
            val fakeXor = performDummyXor()
            val fakeChecksum = generateDummyChecksum()

            // 伪造的验证逻辑
            val condition = (fakeHash.length + fakeXor.size + fakeChecksum) % 2

            // Worked example: the hash length (32, or 16 on the fallback) plus the XOR size (29)
            // gives 61 or 45, which are both odd. So the condition is 0 only when the checksum is
            // odd. A negative sum can make the remainder -1, which also returns the empty string.
            if (condition == 0) {
                return privateKeyPart4
            }

            return ""
        }

        /**
         * 获取密钥片段的基本信息（用于验证）
         */
        internal fun getSegmentInfo(): Map<String, Any> {
            // Recomputes every helper on each call, so each call repeats the MD5 and XOR work.
            return mapOf(
                "length" to privateKeyPart4.length
                , "hash" to calculateDummyHash()
                , "checksum" to generateDummyChecksum()
                , "xor_result_size" to performDummyXor().size
            )
        }

        // 是否来自 K pkg
        var fromK: Boolean = false

    }


    /**
     * A blank or whitespace-only dev key stops the SDK instead of only skipping it. Any exception
     * is logged and not rethrown, so onCreate goes on to the next SDK.
     */
    private fun initAppsFlyer(){
        try {
            val afDevKey = this.getString(R.string.afDevKey).trim()
            if (afDevKey.isBlank()) {
                AppsFlyerLib.getInstance().stop(true, this)
                LogUtils.d(TAG, "initAppsFlyer afDevKey is blank,skip init")
                return
            }
            AppsFlyerLib.getInstance().setDebugLog(false);
            // Passes a null conversion listener, so no attribution callbacks are received. The SDK
            // is then started for this application.
            AppsFlyerLib.getInstance().init(afDevKey, null, this);
            AppsFlyerLib.getInstance().start(this);
            LogUtils.d(TAG, "initAppsFlyer success")
        } catch (e:Exception){
            LogUtils.e(TAG,  "Init AppsFlyer fail" , e)
        }

    }

    private fun initFirebase() {
        FirebaseApp.initializeApp(this);
        val firebaseCrashlytics = FirebaseCrashlytics.getInstance();
        firebaseCrashlytics.setCrashlyticsCollectionEnabled(true);

        // The token arrives asynchronously, after onCreate has returned. On failure the method
        // only logs, and any token stored earlier stays in MMKV unchanged.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w(TAG, "获取FCM令牌失败", task.exception)
                return@addOnCompleteListener
            }


            val mmkv = MMKV.defaultMMKV()
            val fcmToken = task.result
            mmkv.encode("fcm_token", fcmToken)
        };
    }

    private fun initSentry(){
        try {
            // A blank DSN means Sentry is never initialized, and the tags below are skipped
            // because of the early return.
            val sentryDsn = this.getString(R.string.sentryDsn).trim()
            if (sentryDsn.isBlank()) {
                LogUtils.d(TAG, "initSentry dsn is blank,skip init")
                return
            }

            SentryAndroid.init(this, AndroidLogger()) { options ->
                options.dsn = sentryDsn
                options.release = "LT@1.1.0+10"
                options.environment = "release"
                options.isDebug = false
                options.dist = "10"
                // A sample rate of zero sends no performance traces; error events are still sent.
                options.tracesSampleRate = 0.0
                options.isAttachStacktrace = true
                options.cacheDirPath = null
                // Each event goes through SentryReportPolicy before it is sent. If the policy
                // throws, the unmodified event is returned, so the report is still sent.
                options.setBeforeSend { event, _ ->
                    try {
                        SentryReportPolicy.apply(event)
                    } catch (e: Throwable) {
                        LogUtils.e(TAG, "beforeSend policy error", e)
                        event
                    }
                }
            }

            Sentry.setTag("runtime_package", packageName)
            // Reads the resource directly, because the companion fromK field is only assigned
            // after initSentry returns.
            Sentry.setTag("from_k", getString(R.string.fromK))
        }catch (e:Exception){
           LogUtils.e(TAG,  "Init Sentry fail" , e)
        }

    }


    /**
     * 判断App是否由主进程启动
     */
    fun isMainProcess(): Boolean {
        // Finds this process's pid among the running processes and compares its name with the
        // package name. It returns false when no entry matches.
        val pid = Process.myPid()
        val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        for (appProcess in activityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return applicationInfo.packageName == appProcess.processName
            }
        }
        return false
    }


    @SuppressLint("ResourceType")
    override fun onCreate() {
        super.onCreate()
        // Runs before the main-process check, so OpenInstall is initialized in every process of
        // the app.
        OpenInstall.initialize(this)

        if (this.isMainProcess()) {

            initAppsFlyer()
            AdjustManager.init(this)
            initSentry()

            // Applied after the SDK inits, so the LogUtils calls inside initAppsFlyer and
            // initSentry run before this switch takes effect.
            LogUtils.getConfig().setLogSwitch(BuildConfig.DEBUG)
            // True only when the resource is exactly "2"; in other processes it keeps its default
            // of false.
            fromK = getString(R.string.fromK) == "2"
        }
        // Must come before initFirebase, whose token callback calls MMKV.defaultMMKV.
        MMKV.initialize(this);
        initFirebase();

    }
}
