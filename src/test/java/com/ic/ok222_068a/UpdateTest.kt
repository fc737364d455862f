/*
 * Covers the update path. UpdateManager decides whether an update is due and downloads the APK.
 * The bridge calls checkUpdate and checkIcUpdate choose a dialog and its style from the page's
 * JSON, which has downloadUrl, versionCode and forceUpdate, and they fill kcUpdateInfo or
 * icUpdateInfo on the activity. confirm drives downloadState to COMPLETED or FAILED, and on
 * success starts the installer. The dialog tests host KCUpdateDialog in a plain ComponentActivity,
 * apart from MainActivity, and check its progress text, auto-start on Wi-Fi and dismissal.
 */
package com.ic.ok222_068a

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import org.robolectric.shadows.ShadowNetworkInfo
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.robolectric.Robolectric
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.lifecycle.lifecycleScope
import com.ic.ok222_068a.update.DialogStyle
import com.ic.ok222_068a.update.DownloadState
import com.ic.ok222_068a.update.KCUpdateDialog
import com.ic.ok222_068a.update.UpdateDialogBackgroundStyle
import com.ic.ok222_068a.update.UpdateInfo
import com.ic.ok222_068a.update.UpdateManager
import com.ic.ok222_068a.utils.MMKVUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateTest {

    @After
    fun tearDown() = TestSupport.reset()

    private fun json(version: Int, force: Boolean = false) =
        """{"downloadUrl":"https://127.0.0.3/app.apk","versionCode":$version,"forceUpdate":$force}"""

    @Test
    fun anUpdateIsDueOnlyForANewerVersionWithADownload() {
        val manager = UpdateManager(TestSupport.launch())
        // An update is due only when the offered versionCode is above the one passed in (11 over
        // 10, but not 10 over 10) and downloadUrl is not empty.
        assertTrue(manager.checkUpdate(UpdateInfo("https://127.0.0.3/app.apk", 11, false), 10))
        assertFalse(manager.checkUpdate(UpdateInfo("https://127.0.0.3/app.apk", 10, false), 10))
        assertFalse(manager.checkUpdate(UpdateInfo("", 11, false), 10))
    }

    @Test
    fun theKcCheckShowsTheKcDialogInTheAskedStyle() {
        val activity = TestSupport.launch()
        val js = TestSupport.bridge(activity)
        js.checkUpdate(json(10), "blue")
        // Version 10 brings no KC dialog, yet the style is still applied and stored under
        // "KC_STYLE".
        assertNull(activity.kcUpdateInfo)
        assertEquals(DialogStyle.BLUE, activity.uiStyle)
        assertEquals("blue", MMKVUtils.getString("KC_STYLE"))
        js.checkUpdate(json(12, force = true), "red")
        assertEquals(UpdateInfo("https://127.0.0.3/app.apk", 12, true), activity.kcUpdateInfo)
        assertEquals(DialogStyle.RED, activity.uiStyle)
        js.checkUpdate("not json", "red")
        // JSON that does not parse sets no IC dialog either.
        assertNull(activity.icUpdateInfo)
    }

    @Test
    fun theIcCheckShowsTheIcDialogInTheThemesStyle() {
        val activity = TestSupport.launch()
        val js = TestSupport.bridge(activity)
        val styles = mapOf(
            "white" to UpdateDialogBackgroundStyle.LIGHT_WHITE,
            "theme_4" to UpdateDialogBackgroundStyle.BLACK,
            "theme_6" to UpdateDialogBackgroundStyle.DARK_BLUE,
            "theme_8" to UpdateDialogBackgroundStyle.BLACK
        )
        styles.forEach { (theme, style) ->
            js.checkIcUpdate(json(11), theme)
            // The theme string is the failure message, so a mismatch names the theme that failed.
            assertEquals(theme, style, activity.uiIcStyle)
        }
        js.checkIcUpdate(json(11), "unknown theme")
        // A theme that is not recognised falls back to BLACK.
        assertEquals(UpdateDialogBackgroundStyle.BLACK, activity.uiIcStyle)
        assertEquals(11, activity.icUpdateInfo!!.versionCode)
        assertNull(activity.kcUpdateInfo)
    }

    @Test
    fun confirmDownloadsTheApkThenOpensTheInstaller() {
        val activity = TestSupport.launch()
        val manager = UpdateManager(activity)
        val info = UpdateInfo.fromJson(json(11))
        manager.confirm(activity.lifecycleScope, info)
        TestSupport.waitUntil { manager.downloadState == DownloadState.FAILED }

        TestSupport.backends("127.0.0.3")
        manager.confirm(activity.lifecycleScope, info)
        TestSupport.waitUntil { manager.downloadState == DownloadState.COMPLETED }
        // 262144 bytes is 0.25 MB, shown with one decimal as "0.3MB" for both the downloaded and
        // total sizes; progress reaches exactly 1.
        assertEquals(262144L, File(activity.cacheDir, "update_11.apk").length())
        assertEquals(1f, manager.progressValue)
        assertEquals("0.3MB", manager.downloadedSize)
        assertEquals("0.3MB", manager.totalSize)

        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is handed over as a content URI of the app's FileProvider, whose authority is
        // the package name plus ".fileprovider".
        assertEquals("${activity.packageName}.fileprovider", install.data!!.authority)
        manager.confirm(activity.lifecycleScope, info)
        // The second confirm is checked straight away with no wait: the finished file is reused
        // and the installer opens again with the same URI.
        assertEquals(install.data, shadowOf(activity).nextStartedActivity.data)

        // A finished download counts only for its own update: a newer one fetches its own APK.
        val newer = UpdateInfo.fromJson(json(12))
        assertEquals(DownloadState.NOT_STARTED, manager.stateFor(newer))
        manager.confirm(activity.lifecycleScope, newer)
        TestSupport.waitUntil { manager.stateFor(newer) == DownloadState.COMPLETED }
        assertTrue(shadowOf(activity).nextStartedActivity.data!!.path!!.endsWith("/update_12.apk"))
    }
}

@RunWith(RobolectricTestRunner::class)
class KCUpdateDialogTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Built for each test, since JUnit creates a new instance of the class for every test method.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    private var dismissed = 0

    /**
     * Shows the dialog in the DOWNLOADING state with the given progress and size texts; when the
     * sizes are empty, a percent is shown instead.
     */
    private fun show(progress: Float, done: String = "", total: String = "", force: Boolean = false) {
        activity.setContent {
            KCUpdateDialog(
                updateInfo = UpdateInfo("https://127.0.0.3/app.apk", 11, force),
                onDismissRequest = { dismissed++ },
                onConfirm = {},
                downloadState = DownloadState.DOWNLOADING,
                progressValue = progress,
                downloadedSize = done,
                totalSize = total
            )
        }
    }

    /** The progress line and the button both show it. */
    @Test
    fun progressShowsATruncatedPercentWithoutSizes() {
        show(0.257f)
        // 0.257 is truncated to 25%, not rounded up to 26%.
        compose.onAllNodesWithText("25%", useUnmergedTree = true).assertCountEquals(2)
    }

    @Test
    fun progressOverOneShowsAHundredPercent() {
        // Progress is capped, so 1.2 shows as 100%.
        show(1.2f)
        compose.onAllNodesWithText("100%", useUnmergedTree = true).assertCountEquals(2)
    }

    @Test
    fun sizesWinOverThePercent() {
        show(0.65f, "6.5MB", "10.0MB")
        // When both sizes are given, they replace the percent in both places.
        compose.onAllNodesWithText("6.5MB / 10.0MB", useUnmergedTree = true).assertCountEquals(2)
    }

    @Test
    fun onWifiTheDownloadStartsByItself() {
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        )
        var confirmed = 0
        // With no download state passed and Wi-Fi active, the dialog calls onConfirm by itself,
        // exactly once.
        activity.setContent { KCUpdateDialog(UpdateInfo("https://127.0.0.3/app.apk", 11, false), {}, { confirmed++ }) }
        compose.waitForIdle()
        assertEquals(1, confirmed)
    }

    @Test
    fun backAndCloseDismissUnlessTheUpdateIsForced() {
        show(0f, force = true)
        compose.runOnIdle { activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithContentDescription("Close").performClick()
        // A forced update ignores both the back press and the Close button.
        assertEquals(0, dismissed)
        show(0f)
        compose.runOnIdle { activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithContentDescription("Close").performClick()
        // Without force, back and Close each dismiss once, so the count is 2.
        assertEquals(2, dismissed)
    }
}
