/*
 * Shows a game page full screen. onCreate reads the url extra and finishes at once if it is
 * missing or empty. Otherwise it sets the requested orientation and stacks a WebView under a
 * return button in a FrameLayout. Back steps through the WebView history before closing, and
 * onDestroy destroys the WebView.
 */
package com.ic.ok222_068a

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import com.tencent.mmkv.MMKV

/**
 * The game screen: the `url` extra in a WebView in the `orientation` extra's orientation, with a
 * return button labelled from MMKV `game_button_text` that closes it.
 */
class X5GameWebViewActivity : ComponentActivity() {

    /**
     * Kept so onDestroy can destroy the WebView; it is null before creation and after destruction.
     */
    private var webView: WebView? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra("url")
        // Finishes before any view is built, so onDestroy then finds webView null.
        if (url.isNullOrEmpty()) {
            finish()
            return
        }
        // Any value other than "landscape" or "portrait", null included, gives
        // SCREEN_ORIENTATION_SENSOR.
        requestedOrientation = orientationOf(intent.getStringExtra("orientation"))
        val web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // A plain WebViewClient keeps navigations inside this WebView instead of handing them
            // to another app.
            webViewClient = WebViewClient()
            loadUrl(url)
        }
        webView = web
        val returnButton = TextView(this).apply {
            id = R.id.game_return
            text = MMKV.defaultMMKV().getString("game_button_text", null) ?: getString(R.string.home)
            setTextColor(Color.WHITE)
            // ARGB colour whose alpha is below 0xFF, so the button is partly transparent over the
            // game.
            setBackgroundColor(0xCC0B1A3A.toInt())
            // These values are in pixels, not dp.
            setPadding(32, 16, 32, 16)
            setOnClickListener { finish() }
        }
        setContentView(FrameLayout(this).apply {
            addView(web, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            // Added after the WebView, so the button draws above it, at the top-start corner.
            addView(returnButton, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START))
        })
        onBackPressedDispatcher.addCallback(this) {
            if (web.canGoBack()) web.goBack() else finish()
        }
    }

    override fun onDestroy() {
        webView?.destroy()
        webView = null
        super.onDestroy()
    }

    companion object {
        /** "auto" follows the sensor; "landscape" and "portrait" lock the screen. */
        fun orientationOf(orientation: String?): Int = when (orientation) {
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            else -> ActivityInfo.SCREEN_ORIENTATION_SENSOR
        }
    }
}
