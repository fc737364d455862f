/*
 * Launches MainActivity against loopback HTTPS backends that each test starts, then checks which
 * host the WebView loads. The "CURRENT_URL" entry holds the host order: the winner first, then the
 * others, separated by commas. tearDown stops the backends and clears storage so that no test sees
 * another's state.
 */
package com.ic.ok222_068a

import android.webkit.WebSettings
import com.ic.ok222_068a.utils.MMKVUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @After
    fun tearDown() = TestSupport.reset()

    private fun launch(): MainActivity = TestSupport.launch()

    private fun loadedUrl(activity: MainActivity): String {
        val webView = TestSupport.webView(activity)
        // The host check finishes off the main thread, so the URL appears only after the looper
        // has run for a while.
        TestSupport.waitUntil { shadowOf(webView).lastLoadedUrl != null }
        return shadowOf(webView).lastLoadedUrl
    }

    @Test
    fun startShowsTheCheckThenLoadsTheVerifiedHost() {
        TestSupport.backends("127.0.0.1")
        val activity = launch()
        assertTrue(activity.loading)
        assertEquals("check url", activity.checkStateText)

        assertEquals("https://127.0.0.1/", loadedUrl(activity))
        assertTrue(MMKVUtils.getString("CURRENT_URL").startsWith("https://127.0.0.1/,"))
        assertTrue(TestSupport.bridge(activity).appInitState)
        // The page has the bridge, so no plain-HTTP content may load into it.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, TestSupport.webView(activity).settings.mixedContentMode)

        // Robolectric never finishes a page on its own, so the test calls the client's
        // onPageFinished itself to clear the loading flag.
        shadowOf(TestSupport.webView(activity)).webViewClient.onPageFinished(TestSupport.webView(activity), "https://127.0.0.1/")
        assertFalse(activity.loading)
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
