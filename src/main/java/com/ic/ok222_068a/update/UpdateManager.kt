/*
 * Checks whether a newer version with a download URL exists, downloads its APK into the cache
 * directory on an IO thread, and opens the system installer on it through a FileProvider URI.
 * confirm is the entry point: it installs a finished download for the same UpdateInfo, or else
 * launches download in the caller's scope. download resets the state fields and lets fetch stream
 * the bytes and update progress, and install builds the view intent. downloadFor ties the shared
 * Compose state to one UpdateInfo, so stateFor reports NOT_STARTED for any other.
 */
package com.ic.ok222_068a.update

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.ic.ok222_068a.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.net.URL
import java.util.Locale

/**
 * Decides whether an update is due, downloads the APK with progress that the dialogs show, and
 * opens the installer on it.
 */
class UpdateManager(private val context: Context) {

    /**
     * Only this class writes this Compose state. Each run of download moves it from DOWNLOADING to
     * COMPLETED or FAILED.
     */
    var downloadState by mutableStateOf(DownloadState.NOT_STARTED)
        private set
    /**
     * Fraction from 0 to 1 of bytes received over Content-Length; it stays 0 when the server sends
     * no length.
     */
    var progressValue by mutableFloatStateOf(0f)
        private set
    /**
     * Sizes come from formatSize, so 5 MiB read shows "5.0MB". totalSize stays empty when the
     * length is unknown.
     */
    var downloadedSize by mutableStateOf("")
        private set
    var totalSize by mutableStateOf("")
        private set

    /**
     * Set only after fetch returns, so a failed download leaves the earlier reference in place.
     */
    private var apkFile: File? = null
    /**
     * Names the UpdateInfo the state fields describe. stateFor compares against it with ==, which
     * means equals.
     */
    private var downloadFor by mutableStateOf<UpdateInfo?>(null)

    /**
     * Due only with a non-blank URL and a strictly higher code: 12 over installed 11 is due, 11
     * over 11 is not.
     */
    fun checkUpdate(info: UpdateInfo, installedVersionCode: Int): Boolean {
        return info.downloadUrl.isNotBlank() && info.versionCode > installedVersionCode
    }

    /** The state of [info]'s own download: one made for another update counts as not started. */
    fun stateFor(info: UpdateInfo) = if (info == downloadFor) downloadState else DownloadState.NOT_STARTED

    /** The dialogs' confirm: installs [info]'s finished download, else starts one unless one runs. */
    fun confirm(scope: CoroutineScope, info: UpdateInfo) {
        // Copied to a local so that the null check, the exists check and install all see the same
        // reference.
        val file = apkFile
        when {
            // The file must still exist, because the app's cache directory can be cleared between
            // the download and a later confirm.
            stateFor(info) == DownloadState.COMPLETED && file != null && file.exists() -> install(file)
            // A running download blocks a new one, even for a different UpdateInfo. A finished,
            // failed or missing-file state starts the download again.
            downloadState != DownloadState.DOWNLOADING -> scope.launch { download(info) }
        }
    }

    private suspend fun download(info: UpdateInfo) {
        // The state is reset before the IO work, so the dialogs show zero progress for this
        // UpdateInfo.
        downloadFor = info
        downloadState = DownloadState.DOWNLOADING
        progressValue = 0f
        downloadedSize = ""
        totalSize = ""
        try {
            // fetch blocks, so it runs on Dispatchers.IO. The writes that follow resume in the
            // caller's context.
            val file = withContext(Dispatchers.IO) { fetch(info) }
            apkFile = file
            downloadState = DownloadState.COMPLETED
            // Installs at once. Later confirms reopen the cached file without downloading again.
            install(file)
        } catch (e: IOException) {
            LogUtils.e("UpdateManager", "download failed", e)
            downloadState = DownloadState.FAILED
            ToastUtils.showShort(context.getString(R.string.download_failed))
        }
    }

    /**
     * Writes to cache/update_<versionCode>.apk, overwriting any earlier file for that version, and
     * returns that file.
     */
    private fun fetch(info: UpdateInfo): File {
        val connection = URL(info.downloadUrl).openConnection()
        // Timeouts in milliseconds: 15 s to connect and 30 s of silence between reads.
        connection.connectTimeout = 15000
        connection.readTimeout = 30000
        // This is -1 when the server sends no Content-Length.
        val total = connection.contentLengthLong
        val file = File(context.cacheDir, "update_${info.versionCode}.apk")
        connection.getInputStream().use { input ->
            file.outputStream().use { output ->
                val buffer = ByteArray(16 * 1024)
                var done = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    done += read
                    // For example, 4 MiB received of 8 MiB gives 0.5.
                    progressValue = if (total > 0) done.toFloat() / total else 0f
                    downloadedSize = formatSize(done)
                    totalSize = if (total > 0) formatSize(total) else ""
                }
                // A stream that ends short of a known length fails the download, so no truncated
                // APK reaches the installer. When there is no length, nothing is checked.
                if (total > 0 && done != total) throw IOException("incomplete download: $done of $total bytes")
            }
        }
        return file
    }

    /**
     * Public so that confirm can reopen a cached file. getUriForFile needs a provider declared
     * with the authority <package>.fileprovider whose paths cover the cache directory.
     */
    fun install(file: File) {
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(intent)
    }

    companion object {
        /**
         * Divides by 1 048 576 and keeps one decimal, with a US locale so the dot never turns into
         * a comma: 1 572 864 bytes gives "1.5MB".
         */
        fun formatSize(bytes: Long): String = String.format(Locale.US, "%.1fMB", bytes / (1024.0 * 1024.0))
    }
}
