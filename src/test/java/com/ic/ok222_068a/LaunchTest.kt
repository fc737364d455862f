package com.ic.ok222_068a

import com.ic.ok222_068a.utils.MMKVUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @After
    fun tearDown() = TestSupport.reset()

    @Test
    fun startVerifiesTheHostsAndLoadsTheWinner() {
        TestSupport.backends("127.0.0.1")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.agentWebManager!!.getWebView()!!
        TestSupport.waitUntil { shadowOf(webView).lastLoadedUrl != null }

        assertEquals("https://127.0.0.1/", shadowOf(webView).lastLoadedUrl)
        assertTrue(MMKVUtils.getString("CURRENT_URL").startsWith("https://127.0.0.1/,"))
        assertTrue(activity.agentWebManager!!.getJSInterface()!!.appInitState)
    }
}
