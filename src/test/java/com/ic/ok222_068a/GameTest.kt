/*
 * Robolectric tests for opening the game screen. They check that toGameWebview starts
 * X5GameWebViewActivity with url, orientation and platformCode extras, and that the return label
 * is stored under game_button_text. They also check the game screen's own orientation, label and
 * finish behaviour. Shared state is cleared by TestSupport.reset after every test.
 */
package com.ic.ok222_068a

import android.content.Intent
import android.content.pm.ActivityInfo
import android.widget.TextView
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GameTest {

    @After
    fun tearDown() = TestSupport.reset()

    /**
     * Runs every task queued on the main looper. The tests call it after each bridge call, before
     * looking at the call's effects.
     */
    private fun idle() = shadowOf(android.os.Looper.getMainLooper()).idle()

    @Test
    fun eachFormOpensTheGameScreenWithItsExtras() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val js = TestSupport.bridge(activity)
        js.toGameWebview("")
        idle()
        // An empty URL starts nothing.
        assertNull(shadowOf(activity).nextStartedActivity)

        js.toGameWebview("https://127.0.0.1/game/1")
        idle()
        val one = shadowOf(activity).nextStartedActivity
        assertEquals(X5GameWebViewActivity::class.java.name, one.component!!.className)
        // Without an orientation argument, the extra is "auto".
        assertEquals("auto", one.getStringExtra("orientation"))

        js.toGameWebview("https://127.0.0.1/game/2", "landscape")
        idle()
        assertEquals("landscape", shadowOf(activity).nextStartedActivity.getStringExtra("orientation"))

        js.toGameWebview("https://127.0.0.1/game/3", "portrait", "PG")
        idle()
        val three = shadowOf(activity).nextStartedActivity
        assertEquals("https://127.0.0.1/game/3", three.getStringExtra("url"))
        assertEquals("PG", three.getStringExtra("platformCode"))
        // The platform code is kept on MainActivity, and the flag marks the next resume as a
        // return from the game.
        assertEquals("PG", activity.platformCode)
        assertTrue(activity.returningFromGameWebview)

        // Back on MainActivity, the page learns that the user returned.
        controller.pause().resume()
        idle()
        // The resume clears the flag and evaluates onReturnFromGame with the saved platform code.
        assertFalse(activity.returningFromGameWebview)
        assertTrue(shadowOf(TestSupport.webView(activity)).lastEvaluatedJavascript.contains("onReturnFromGame('PG')"))
        // This test built the controller itself, so it takes the activity through to destroy.
        controller.pause().stop().destroy()
    }

    @Test
    fun theReturnLabelSaysLobbyOnlyFromTheGamesList() {
        val activity = TestSupport.launch()
        val js = TestSupport.bridge(activity)
        // The label follows the WebView's URL at the time of the call: the all-online-games route
        // gives "Lobby", the home route gives "Home".
        TestSupport.webView(activity).loadUrl("https://127.0.0.1/#/home/allOnlineGames")
        js.toGameWebview("https://127.0.0.1/game/1", "auto", "PG")
        idle()
        assertEquals("Lobby", MMKV.defaultMMKV().getString("game_button_text", ""))
        TestSupport.webView(activity).loadUrl("https://127.0.0.1/#/home")
        js.toGameWebview("https://127.0.0.1/game/1", "auto", "PG")
        idle()
        assertEquals("Home", MMKV.defaultMMKV().getString("game_button_text", ""))
    }

    @Test
    fun theGameScreenLoadsItsUrlInItsOrientationAndReturns() {
        TestSupport.launch()
        MMKV.defaultMMKV().putString("game_button_text", "Lobby")
        val intent = Intent(org.robolectric.RuntimeEnvironment.getApplication(), X5GameWebViewActivity::class.java)
            .putExtra("url", "https://127.0.0.1/game/1").putExtra("orientation", "landscape")
        val game = Robolectric.buildActivity(X5GameWebViewActivity::class.java, intent).setup().get()
        // "landscape" maps to SENSOR_LANDSCAPE, which still lets the screen turn between the two
        // landscape sides. "auto" maps to plain SENSOR, as checked below.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.requestedOrientation)
        val button = game.findViewById<TextView>(R.id.game_return)!!
        // The label is read from MMKV as written above, not from the intent.
        assertEquals("Lobby", button.text)
        button.performClick()
        assertTrue(game.isFinishing)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, X5GameWebViewActivity.orientationOf("auto"))

        // With no url extra, the game screen finishes at once.
        val empty = Robolectric.buildActivity(X5GameWebViewActivity::class.java).setup().get()
        assertTrue(empty.isFinishing)
    }
}
