/*
 * Draws the IC update prompt as a full-screen dim layer with a centred card, which holds a title,
 * one action button labelled by downloadState, and a "later" link unless the update is forced. The
 * dialog keeps no download state of its own: the caller passes state and progress in, and
 * onConfirm and onDismissRequest report the user's choices back. icColors maps each background
 * style to the card, text and button colours.
 */
package com.ic.ok222_068a.update

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.blankj.utilcode.util.NetworkUtils
import com.ic.ok222_068a.R

/** Card, text and button colours of each IC background style. */
internal fun icColors(style: UpdateDialogBackgroundStyle): Triple<Color, Color, Color> = when (style) {
    UpdateDialogBackgroundStyle.DARK_BLUE -> Triple(Color(0xFF0B1A3A), Color.White, Color(0xFF2F6BFF))
    UpdateDialogBackgroundStyle.LIGHT_WHITE -> Triple(Color.White, Color(0xFF1A1A1A), Color(0xFF1E88E5))
    UpdateDialogBackgroundStyle.BLACK -> Triple(Color(0xFF111111), Color.White, Color(0xFFF1BF45))
}

/**
 * The IC update dialog: the same download state as KCUpdateDialog, on the card of [style]. On
 * Wi-Fi the download starts by itself; back and "later" are ignored on a forced update.
 */
@Composable
fun UpdateDialog(
    updateInfo: UpdateInfo,
    onDismissRequest: () -> Unit,
    onConfirm: () -> Unit,
    downloadState: DownloadState = DownloadState.NOT_STARTED,
    progressValue: Float = 0f,
    downloadedSize: String = "",
    totalSize: String = "",
    style: UpdateDialogBackgroundStyle = UpdateDialogBackgroundStyle.DARK_BLUE
) {
    // Read on every recomposition, not observed, so a network change shows only when something
    // else recomposes.
    val isWifi = NetworkUtils.isWifiConnected()
    // Keyed on both values, so the effect reruns when either changes; a return to NOT_STARTED on
    // Wi-Fi confirms again.
    LaunchedEffect(isWifi, downloadState) {
        if (isWifi && downloadState == DownloadState.NOT_STARTED) onConfirm()
    }
    // The handler is always enabled, so back never reaches the activity while the dialog is shown.
    BackHandler { if (!updateInfo.forceUpdate) onDismissRequest() }
    val (cardColor, textColor, buttonColor) = icColors(style)
    val buttonText = when (downloadState) {
        // Sizes are shown only when both are known; otherwise the text is the progress percentage.
        // For example, 0.42 gives 42%, and 1.3 is capped to 100%.
        DownloadState.DOWNLOADING -> stringResource(R.string.downloading) + if (downloadedSize.isNotEmpty() && totalSize.isNotEmpty()) {
            " $downloadedSize / $totalSize"
        } else {
            " ${(100 * progressValue).coerceIn(0f, 100f).toInt()}%"
        }
        DownloadState.COMPLETED -> stringResource(R.string.download_completed)
        DownloadState.NOT_STARTED -> stringResource(if (isWifi) R.string.update_now else R.string.click_to_download)
        DownloadState.FAILED -> stringResource(R.string.update_now)
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x99000000))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { },
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .width(300.dp)
                .background(cardColor, RoundedCornerShape(15.dp))
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(stringResource(R.string.new_version_found), color = textColor, fontSize = 17.sp, textAlign = TextAlign.Center)
            Box(
                modifier = Modifier
                    .padding(top = 20.dp)
                    .fillMaxWidth()
                    .height(40.dp)
                    .background(buttonColor, RoundedCornerShape(20.dp))
                    .clickable(enabled = downloadState != DownloadState.DOWNLOADING) { onConfirm() },
                contentAlignment = Alignment.Center
            ) {
                Text(buttonText, color = Color.White, fontSize = 15.sp)
            }
            // On a forced update no "later" link is drawn, and the button is the only way forward.
            if (!updateInfo.forceUpdate) {
                Text(
                    stringResource(R.string.later),
                    color = textColor,
                    fontSize = 14.sp,
                    modifier = Modifier
                        .padding(top = 12.dp)
                        .clickable { onDismissRequest() }
                )
            }
        }
    }
}
