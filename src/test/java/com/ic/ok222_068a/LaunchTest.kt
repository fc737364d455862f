package com.ic.ok222_068a

import com.ic.ok222_068a.utils.MMKVUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun loadedUrl(activity: MainActivity): String {
        val webView = TestSupport.webView(activity)
        TestSupport.waitUntil { shadowOf(webView).lastLoadedUrl != null }
        return shadowOf(webView).lastLoadedUrl
    }

    @Test
    fun startShowsTheCheckThenLoadsTheVerifiedHost() {
        TestSupport.backends("127.0.0.1")
        val activity = launch()
        assertTrue(TestSupport.texts(activity.window.decorView).contains("check url"))

        assertEquals("https://127.0.0.1/", loadedUrl(activity))
        assertTrue(MMKVUtils.getString("CURRENT_URL").startsWith("https://127.0.0.1/,"))
        assertTrue(TestSupport.bridge(activity).appInitState)

        shadowOf(TestSupport.webView(activity)).webViewClient.onPageFinished(TestSupport.webView(activity), "https://127.0.0.1/")
        assertFalse(TestSupport.texts(activity.window.decorView).contains("check url"))
    }

    @Test
    fun withTheFirstHostDownTheSecondIsLoaded() {
        TestSupport.backends("127.0.0.2")
        assertEquals("https://127.0.0.2/", loadedUrl(launch()))
        assertEquals("https://127.0.0.2/,https://127.0.0.1/", MMKVUtils.getString("CURRENT_URL"))
    }

    @Test
    fun aSecondLaunchVerifiesTheCachedWinnerFirst() {
        MMKVUtils.putString("CURRENT_URL", "https://127.0.0.2/,https://127.0.0.1/")
        TestSupport.backends("127.0.0.1", "127.0.0.2")
        assertEquals("https://127.0.0.2/", loadedUrl(launch()))
    }
}
