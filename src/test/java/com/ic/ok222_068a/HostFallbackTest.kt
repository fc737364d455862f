/*
 * Robolectric tests for what happens when hosts fail. They cover HostURLManager's ordered host
 * list and the move to the next host on a main-frame load, SSL or HTTP error. They also cover the
 * error page with its reload and browser buttons, the update check when every host is down, and
 * the key, RSA and DNS helpers. TestSupport launches MainActivity and, through backends, decides
 * which loopback address answers; seed loads a known three-host list. HostURLManager and MMKV
 * state is shared between tests, so tearDown resets it.
 */
package com.ic.ok222_068a

import android.content.Intent
import android.view.View
import android.net.http.SslCertificate
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.widget.FrameLayout
import android.widget.TextView
import com.ic.ok222_068a.dns.SecureHttpClient
import com.ic.ok222_068a.utils.DnsHijackDetector
import com.ic.ok222_068a.utils.MMKVUtils
import com.ic.ok222_068a.utils.RSAUtils
import com.ic.ok222_068a.utils.SecureKeyManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.security.KeyPairGenerator
import android.util.Base64

@RunWith(RobolectricTestRunner::class)
class HostFallbackTest {

    /**
     * Keys carry the trailing slash, and seed maps each one to its origin without the slash.
     */
    private val a = "https://127.0.0.1/"
    private val b = "https://127.0.0.2/"
    private val c = "https://127.0.0.3/"

    @After
    fun tearDown() = TestSupport.reset()

    /** MainActivity with no backend, after its start has run out. */
    private fun launch(): MainActivity {
        val activity = TestSupport.launch()
        // Polls until the error container is visible, so that startup work is over before the
        // test's own steps begin.
        TestSupport.waitUntil { errorContainer(activity).visibility == View.VISIBLE }
        return activity
    }

    private fun errorContainer(activity: MainActivity): FrameLayout {
        val id = activity.resources.getIdentifier("mainframe_error_container_id", "id", activity.packageName)
        return activity.agentWeb!!.webCreator.webParentLayout.findViewById<FrameLayout>(id)!!
    }

    private fun seed(current: String?, verified: Boolean = true) =
        HostURLManager.seedForTest(linkedMapOf(a to "https://127.0.0.1", b to "https://127.0.0.2", c to "https://127.0.0.3"), null, current, verified)

    @Test
    fun loadErrorsSwitchToTheNextHostThenShowTheErrorPage() {
        val activity = launch()
        val webView = TestSupport.webView(activity)
        val client = shadowOf(webView).webViewClient
        // Hidden first, so the test can see the last failure show it again.
        errorContainer(activity).visibility = View.GONE
        seed(a)

        // A WebView's own order: the page starts, its error arrives, then the page finishes.
        fun page(url: String, error: () -> Unit) {
            client.onPageStarted(webView, url, null)
            error()
            client.onPageFinished(webView, url)
        }

        page(a) {
            // A subresource error (mainFrame false) is ignored, so the host does not change.
            client.onReceivedError(webView, TestSupport.request("$a/img.png", mainFrame = false), null)
            assertEquals(a, HostURLManager.currentHost)
            // A main-frame error moves on to b, which the WebView then loads.
            client.onReceivedError(webView, TestSupport.request(a), null)
        }
        assertEquals(b, shadowOf(webView).lastLoadedUrl)
        // SslErrorHandler has no public constructor, so reflection builds one.
        fun sslError(url: String) = client.onReceivedSslError(webView, ReflectionHelpers.callConstructor(SslErrorHandler::class.java as Class<SslErrorHandler>),
            SslError(SslError.SSL_UNTRUSTED, SslCertificate("cdn", "ca", "", ""), url))
        page(b) {
            // An SSL error for another origin leaves the host alone. Only the one for b's own page
            // switches to c.
            sslError("https://cdn.example/img.png")
            assertEquals(b, HostURLManager.currentHost)
            sslError("${b}home")
        }
        assertEquals(c, shadowOf(webView).lastLoadedUrl)
        // The error page stays hidden while a next host remains.
        assertEquals(View.GONE, errorContainer(activity).visibility)
        // An HTTP error on the last host leaves no host to move to.
        page(c) { client.onReceivedHttpError(webView, TestSupport.request(c), null) }

        // Once every host has been tried, the error page appears and the list is marked
        // unverified.
        assertEquals(View.VISIBLE, errorContainer(activity).visibility)
        assertFalse(HostURLManager.isVerify)
    }

    @Test
    fun theErrorPageReloadsAVerifiedHostOrAsksToContactSupport() {
        val activity = launch()
        val page = errorContainer(activity)
        assertTrue(TestSupport.toastText() == null)

        // With no reachable host, reload shows the contact-support toast instead of loading
        // anything.
        page.findViewById<TextView>(R.id.reload)!!.performClick()
        TestSupport.waitUntil { TestSupport.toastText() != null }
        assertEquals(activity.getString(R.string.contact_customer_service), TestSupport.toastText())

        TestSupport.backends("127.0.0.2")
        page.findViewById<TextView>(R.id.reload)!!.performClick()
        TestSupport.waitUntil { shadowOf(TestSupport.webView(activity)).lastLoadedUrl == b }

        // The tg button opens the errorBrowserUrl string in an external VIEW intent.
        page.findViewById<TextView>(R.id.tg)!!.performClick()
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(activity.getString(R.string.errorBrowserUrl), browser.dataString)
    }

    @Test
    fun allHostsDownAsksTheUpdateDomainAndShowsTheUpdateDialog() {
        TestSupport.backends("127.0.0.3")
        val activity = TestSupport.launch()
        TestSupport.waitUntil { activity.icUpdateInfo != null }
        assertEquals(View.GONE, errorContainer(activity).visibility)
    }

    @Test
    fun allHostsDownWithNoNewerVersionShowsTheErrorPage() {
        // The backend then reports version 10. getAppinfo in JsBridgeTest shows that 10 is the
        // installed code, and checkUpdate needs a strictly higher one, so no update is due and the
        // error page appears.
        System.setProperty("backend.versionCode", "10")
        try {
            TestSupport.backends("127.0.0.3")
            val activity = launch()
            assertNull(activity.icUpdateInfo)
        } finally {
            // Cleared in finally, so later tests get the default version even if this one fails.
            System.clearProperty("backend.versionCode")
        }
    }

    @Test
    fun unreachableHostsShowTheErrorPageWithItsButtons() {
        val activity = launch()
        errorContainer(activity).visibility = View.GONE
        // The error page is hidden and loading is shown first, so the test can see
        // onAllHostsUnreachable hide loading and show the page with its tg button.
        activity.showLoading()
        HostVerificationFallback(activity).onAllHostsUnreachable()
        TestSupport.waitUntil { errorContainer(activity).visibility == View.VISIBLE }
        assertFalse(activity.loading)
        assertEquals(View.VISIBLE, errorContainer(activity).findViewById<TextView>(R.id.tg)!!.visibility)
    }

    @Test
    fun aHostSwitchFoundLaterReachesTheWebView() {
        val activity = launch()
        // A host found after startup is passed through the listener HostURLManager keeps, and the
        // WebView loads it.
        HostURLManager.hostChangeListener!!.invoke(c)
        TestSupport.waitUntil { shadowOf(TestSupport.webView(activity)).lastLoadedUrl == c }
    }

    @Test
    fun theRemoteHostListStopsAtThePlaceholderKeys() {
        // Neither assembled key is a valid RSA key here, so the remote host list cannot be
        // decrypted and callers fall back.
        assertFalse(SecureKeyManager.validateKeyIntegrity(SecureKeyManager.getObfuscatedPrivateKey()))
        assertFalse(SecureKeyManager.validateKeyIntegrity(SecureKeyManager.getObfuscatedPublicKey()))
        // A fresh 1024-bit pair shows that validateKeyIntegrity accepts both X.509 public and
        // PKCS#8 private encodings.
        val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.genKeyPair()
        val public = Base64.encodeToString(pair.public.encoded, Base64.NO_WRAP)
        val private = Base64.encodeToString(pair.private.encoded, Base64.NO_WRAP)
        assertTrue(SecureKeyManager.validateKeyIntegrity(public) && SecureKeyManager.validateKeyIntegrity(private))

        // 37 characters repeated 5 times make 185 bytes, more than the 117-byte block of a
        // 1024-bit key, so encryption spans two blocks.
        val text = "https://127.0.0.1/,https://127.0.0.2/".repeat(5)
        val encrypted = RSAUtils.encrypt(public, text)
        assertEquals(text, RSAUtils.decrypt(private, encrypted))
        // Decrypting with the public key fails inside the try and gives "". So does encrypting
        // with a string that is not a key.
        assertEquals("", RSAUtils.decrypt(public, encrypted))
        assertEquals("", RSAUtils.encrypt("not a key", text))
    }

    @Test
    fun setCurrentHostKeepsTheFastestAndPersistsItFirst() {
        seed(null)
        // Takes a wait time in ms and an origin. The lowest time wins (250, for b), and
        // CURRENT_URL is saved with the winner first, then c and a, which tie at 300, in the order
        // they reported.
        HostURLManager.setCurrentHost(300, "https://127.0.0.3")
        HostURLManager.setCurrentHost(250, "https://127.0.0.2")
        HostURLManager.setCurrentHost(300, "https://127.0.0.1")
        assertEquals(b, HostURLManager.currentHost)
        assertEquals("$b,$c,$a", MMKVUtils.getString("CURRENT_URL"))

        seed(null, verified = false)
        // With the list unverified and no current wait time, a result does not set currentHost.
        HostURLManager.currentWaitTime = null
        HostURLManager.setCurrentHost(100, "https://127.0.0.1")
        assertNull(HostURLManager.currentHost)
    }

    @Test
    fun fallbackGoesThroughTheHostsInOrderOnce() {
        seed(a)
        // Fallback walks the list after the current host and returns null once every host has been
        // tried, marking the list unverified. resetTriedHosts starts again from a.
        assertEquals(b, HostURLManager.fallbackToNextHost())
        assertEquals(c, HostURLManager.fallbackToNextHost())
        assertNull(HostURLManager.fallbackToNextHost())
        assertFalse(HostURLManager.isVerify)
        HostURLManager.resetTriedHosts()
        assertEquals(a, HostURLManager.fallbackToNextHost())
    }

    @Test
    fun preHostTakesCurrentThenHostsThenTheCacheThenTheSetting() {
        val context = RuntimeEnvironment.getApplication()
        // With nothing seeded and nothing cached, the host comes from the app's setting, which is
        // a here.
        assertEquals(a, HostURLManager.getCurrentHost(context))
        HostURLManager.resetForTest()
        MMKVUtils.putString("CURRENT_URL", " https://127.0.0.3/x ,,https://127.0.0.2/,,")
        assertEquals("https://127.0.0.3/x", HostURLManager.getCurrentHost(context))
        assertEquals(listOf("https://127.0.0.3/x", b), HostURLManager.hosts!!.keys.toList())
        assertEquals("https://127.0.0.3", HostURLManager.hosts!!["https://127.0.0.3/x"])
        // A seeded list takes precedence over the cache, and a set currentHost takes precedence
        // over both.
        seed(null)
        assertEquals(a, HostURLManager.getCurrentHost(context))
        HostURLManager.currentHost = c
        assertEquals(c, HostURLManager.getCurrentHost(context))
    }

    @Test
    fun dnsCheckSkipsWhatItCannotResolveAndKeepsWhatItCan() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        // No URLs, or none with a host to resolve, gives null.
        assertNull(DnsHijackDetector.detectDnsHijack(context, emptyList()))
        assertNull(DnsHijackDetector.detectDnsHijack(context, listOf("no scheme", "file:///x")))
        // No SecureDNS server answers: a failed lookup counts as not hijacked.
        assertEquals(a, DnsHijackDetector.detectDnsHijack(context, listOf("bad", a, b)))
        TestSupport.backends("127.0.0.3")
        // The app's resolver still answers localhost with 127.0.0.1.
        assertEquals("127.0.0.1", SecureHttpClient.getDnsResolver(context).lookup("localhost").single().hostAddress)
    }
}
