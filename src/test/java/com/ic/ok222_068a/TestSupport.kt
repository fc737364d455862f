package com.ic.ok222_068a

import android.os.Looper
import backend.BackendStub
import com.tencent.mmkv.MMKV
import org.robolectric.Shadows.shadowOf

/** Backends on this machine for a test, and a wait that lets the main looper run. */
object TestSupport {

    private val running = mutableListOf<BackendStub>()

    /** Starts the backend stand-in on port 443 of each loopback address. */
    fun backends(vararg addresses: String) {
        addresses.forEach { running += BackendStub.start(it, 443) }
    }

    /** Stops the backends and clears what the app keeps between runs. */
    fun reset() {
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
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
