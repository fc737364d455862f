/*
 * Draws a modal app-update card in Jetpack Compose over a dimmed full-screen scrim and reports
 * what the user does only through the two callbacks. The composable keeps no download state of its
 * own: the caller passes downloadState, progressValue and the size strings, and each recomposition
 * derives the button label, the progress fill and the size text from them. The network type read
 * from NetworkUtils decides whether the download starts with no tap and whether the button stays
 * tappable while downloading. Back presses and the close icon reach onDismissRequest only when
 * updateInfo.forceUpdate is false. The four functions at the end render the dialog with fixed
 * sample arguments.
 */
package com.ic.ok222_068a.update

import android.annotation.SuppressLint
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.ParagraphStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.blankj.utilcode.util.NetworkUtils
import com.ic.ok222_068a.R

/**
 * Expects progressValue as a fraction from 0 to 1, because it becomes both a percentage and a
 * width fraction of the button. downloadedSize and totalSize are shown only when both are
 * non-empty.
 */
@Composable
@SuppressLint("UnusedBoxWithConstraintsScope")
fun KCUpdateDialog(
    updateInfo: UpdateInfo,
    onDismissRequest: () -> Unit,
    onConfirm: () -> Unit,
    progress: Float = 0.6f,
    downloadState: DownloadState = DownloadState.NOT_STARTED,
    progressValue: Float = 0f,
    downloadedSize: String = "",
    totalSize: String = "",
    style: DialogStyle = DialogStyle.RED
){
    // These are plain calls, not Compose state, so a network change does not recompose the dialog
    // by itself. The values are refreshed only when something else triggers recomposition.
    val isWifi = NetworkUtils.isWifiConnected()
    val isCellular = NetworkUtils.isMobileData()

    // Start the download on its own when on Wi-Fi
    LaunchedEffect(isWifi, downloadState) {
        // The effect restarts whenever isWifi or downloadState changes. onConfirm therefore fires
        // again only if a key changes while the state is still NOT_STARTED, for example when Wi-Fi
        // becomes available on a later recomposition.
        if (isWifi && downloadState == DownloadState.NOT_STARTED) {
            onConfirm()
        }
    }

    // The when has no else branch, so it must cover every DialogStyle. The background and header
    // images further down use "RED or else blue" checks instead, so any other style would silently
    // get the blue assets there.
    val styleConfig = when (style) {
        DialogStyle.RED -> StyleConfig(
            listOf(
                Color(0xFF240100),
                Color(0xFF560100)
            ),
            listOf(
                Color(0xFFFFF391),
                Color(0xFFFFDE7B)
            ),
            Color(0xFF4E241D),
            Color(0xFFFFFFFF),
            R.mipmap.dialog_img,
            R.mipmap.dialog_close
        )
        DialogStyle.BLUE -> StyleConfig(
            listOf(
                Color(0xFF080229),
                Color(0xFF080229)
            ),
            listOf(
                Color(0xFF4A39AD),
                Color(0xFF251E5E)
            ),
            Color(0x8A00083F),
            Color(0xFFFFFFFF),
            R.mipmap.dialog_img_blue,
            R.mipmap.dialog_close_blue
        )
    }

    // Exact sizes win over the percentage. "6.5MB" and "10.0MB" give "6.5MB / 10.0MB". With an
    // empty size, progressValue 0.654 gives 65.4, which truncates to "65%", and 1.2 is clamped to
    // "100%". Zero or negative progress yields an empty string, which hides both places that show
    // this text.
    val downloadInfo = if (downloadedSize.isNotEmpty() && totalSize.isNotEmpty()) {
        "$downloadedSize / $totalSize"
    } else if (progressValue > 0) {
        "${(100 * progressValue).coerceIn(0f, 100f).toInt()}%"
    } else {
        ""
    }

    // BackHandler consumes the back press in every case. With forceUpdate true, pressing back does
    // nothing at all instead of falling through to the activity.
    BackHandler { if (!updateInfo.forceUpdate) onDismissRequest() }

    // fillMaxSize fixes the constraints, so the scrim covers the screen. The 100dp bottom padding
    // shrinks the area used for centering, which lifts the card 50dp above the true screen center.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .height(620.dp)
            .background(Color(0x99000000))
            .padding(bottom = 100.dp)
            // Swallows clicks so they don't reach the content behind
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) { },
        contentAlignment = Alignment.Center
    ) {
        // The card is fixed at 300dp wide and as tall as its tallest child. Its own no-op click
        // handler takes taps on empty card areas so they do nothing.
        Box(
            modifier = Modifier
                .width(300.dp)
                .wrapContentHeight()
                .background(Color.Transparent)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null
                ) { }
        ) {
            // Children of this Box are stacked in order, so later siblings draw over this strip.
            // The panel, close icon and header images all paint above it.
            Image(
                painter = painterResource(R.mipmap.kc_update_coin_line_red),
                contentDescription = "Update Top",
                modifier = Modifier.fillMaxWidth(),
                contentScale = ContentScale.FillWidth
            )

            // The 90dp top padding comes before shadow, background and border, so the visible
            // panel starts 90dp below the card top. That leaves room for the header artwork above
            // it. Shadow is applied before background so it renders beneath the rounded panel.
            Box(
                modifier = Modifier
                    .wrapContentHeight()
                    .padding(top = 90.dp)
                    .fillMaxWidth()
                    .shadow(
                        elevation = 6.dp,
                        shape = RoundedCornerShape(15.dp),
                        ambientColor = styleConfig.shadowColor,
                        spotColor = styleConfig.shadowColor
                    )
                    .background(
                        brush = Brush.verticalGradient(styleConfig.backgroundColors),
                        shape = RoundedCornerShape(15.dp)
                    )
                    .border(
                        width = 1.dp,
                        brush = Brush.verticalGradient(styleConfig.borderColors),
                        shape = RoundedCornerShape(15.dp)
                    )
            ) {
                // The background image is clipped to the same 15dp corners as the panel so Crop
                // scaling cannot spill past the border.
                Image(
                    painter = painterResource(
                        if (style == DialogStyle.RED) R.mipmap.kc_update_bg_red else R.mipmap.kc_update_bg_blue
                    ),
                    contentDescription = "",
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(15.dp)),
                    contentScale = ContentScale.Crop
                )

                // The 60dp bottom padding keeps text clear of the button row, which needs 20dp
                // padding plus 36dp height, 56dp in total.
                Column(modifier = Modifier.padding(bottom = 60.dp)) {
                    val newVersionText = stringResource(R.string.new_version_found)
                    Text(
                        text = buildAnnotatedString {
                            // TextIndent is a paragraph attribute, so the string is wrapped in an
                            // AnnotatedString with a ParagraphStyle. Only the first line is
                            // indented by 33sp, and wrapped lines start at the left padding.
                            withStyle(ParagraphStyle(textIndent = TextIndent(firstLine = 33.sp))) {
                                append(newVersionText)
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 10.dp, top = 200.dp, end = 10.dp)
                            .align(Alignment.CenterHorizontally),
                        color = styleConfig.textColor,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Medium
                    )

                    Column(
                        modifier = Modifier
                            .padding(top = 15.dp, bottom = 20.dp)
                            .align(Alignment.CenterHorizontally),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Uses the same condition as the label inside the button, so during a
                        // download the size text appears both here and on the button.
                        if (downloadState == DownloadState.DOWNLOADING && downloadInfo.isNotEmpty()) {
                            Text(
                                text = downloadInfo,
                                modifier = Modifier.padding(horizontal = 40.dp),
                                color = Color(0xFFFFF391),
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Normal,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 20.dp)
                        .align(Alignment.BottomCenter),
                    contentAlignment = Alignment.BottomCenter
                ) {
                    // The button stays clickable in every state except DOWNLOADING. In that state
                    // it is enabled only on mobile data, where a tap calls onConfirm again. On
                    // Wi-Fi or any other network the tap is ignored.
                    Box(
                        modifier = Modifier
                            .width(180.dp)
                            .height(36.dp)
                            .shadow(
                                elevation = 2.dp,
                                shape = RoundedCornerShape(18.dp),
                                ambientColor = Color(0x33000000),
                                spotColor = Color(0x33000000)
                            )
                            .clip(RoundedCornerShape(18.dp))
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                enabled = downloadState != DownloadState.DOWNLOADING || isCellular
                            ) { onConfirm() },
                        contentAlignment = Alignment.Center
                    ) {
                        // The gold gradient fills the whole 180×36dp button and sits under the
                        // progress fill and the label.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(
                                    brush = Brush.verticalGradient(
                                        0f to Color(0xFFFFFFEC),
                                        0.3365f to Color(0xFFFDF09C),
                                        0.715f to Color(0xFFB68030),
                                        0.835f to Color(0xFFB47D2D),
                                        1f to Color(0xFFF1BF45)
                                    ),
                                    shape = RoundedCornerShape(18.dp)
                                )
                        )

                        // The fill exists only while downloading with positive progress. Because
                        // animateFloatAsState lives inside this branch, its state is dropped
                        // whenever the branch leaves composition. It then starts at the current
                        // value without animating when the branch returns.
                        if (downloadState == DownloadState.DOWNLOADING && progressValue > 0f) {
                            // The 30ms tween smooths the jumps between successive progress updates
                            // instead of snapping the width.
                            val animatedProgress by animateFloatAsState(
                                targetValue = progressValue,
                                animationSpec = tween(durationMillis = 30)
                            )
                            // The width is a fraction of the 180dp button, so 0.65 draws a bar
                            // 117dp wide, aligned to the left edge. All three gradient stops share
                            // one color, so the bar renders as a single solid tone.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth(animatedProgress)
                                    .fillMaxHeight()
                                    .background(
                                        brush = Brush.horizontalGradient(
                                            0f to Color(0xFFB47D2D),
                                            0.5f to Color(0xFFB47D2D),
                                            1f to Color(0xFFB47D2D)
                                        ),
                                        shape = RoundedCornerShape(18.dp)
                                    )
                                    .align(Alignment.CenterStart)
                            )
                        }

                        // Switches the button to a two-line layout, a "downloading" caption over
                        // the size or percentage. It falls back to the single label when
                        // downloadInfo is empty.
                        if (downloadState == DownloadState.DOWNLOADING && downloadInfo.isNotEmpty()) {
                            Column(
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Text(
                                    text = stringResource(R.string.downloading),
                                    color = Color(0xFF7B1801),
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Medium,
                                    textAlign = TextAlign.Center
                                )
                                Text(
                                    text = downloadInfo,
                                    color = Color(0xFF7B1801),
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Normal,
                                    textAlign = TextAlign.Center
                                )
                            }
                        } else {
                            // Chooses the label by state. NOT_STARTED shows update_now on Wi-Fi,
                            // where the effect above has already called onConfirm, and
                            // click_to_download otherwise. COMPLETED shows download_completed.
                            // Every other case, including DOWNLOADING with empty downloadInfo,
                            // shows update_now.
                            val buttonText = when (downloadState) {
                                DownloadState.NOT_STARTED -> if (isWifi) {
                                    stringResource(R.string.update_now)
                                } else {
                                    stringResource(R.string.click_to_download)
                                }
                                DownloadState.COMPLETED -> stringResource(R.string.download_completed)
                                else -> stringResource(R.string.update_now)
                            }
                            Text(
                                text = buttonText,
                                modifier = Modifier.padding(horizontal = 30.dp, vertical = 8.dp),
                                color = Color(0xFF7B1801),
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Medium,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }
            }

            // Modifier order sets the hit area. The 100dp top padding sits above an 18dp icon,
            // then the offset shifts both the drawing and the click bounds 20dp left and 20dp
            // down. The icon ends up 120dp below the card top, 30dp inside the panel. With
            // forceUpdate true it stays visible but its tap does nothing.
            Image(
                painter = painterResource(styleConfig.closeRes),
                contentDescription = "Close",
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 100.dp)
                    .size(18.dp)
                    .offset(x = (-20).dp, y = 20.dp)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) { if (!updateInfo.forceUpdate) onDismissRequest() }
            )

            // The padding is applied inside the 160dp size, so the artwork scales into a 160×135dp
            // area centered at the card top.
            Image(
                painter = painterResource(
                    if (style == DialogStyle.RED) R.mipmap.kc_update_top_red else R.mipmap.kc_update_top_blue
                ),
                contentDescription = "Update One",
                modifier = Modifier
                    .size(160.dp)
                    .padding(top = 25.dp)
                    .align(Alignment.TopCenter),
                contentScale = ContentScale.FillWidth
            )

            // Drawn last, so it sits above every other layer. The 15dp side padding makes it 270dp
            // wide within the 300dp card.
            Image(
                painter = painterResource(R.mipmap.kc_update_coin_red),
                contentDescription = "Update Two",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 15.dp, top = 25.dp, end = 15.dp)
                    .wrapContentHeight(),
                contentScale = ContentScale.FillWidth
            )
        }
    }
}

/**
 * Renders the red style mid-download. Both sizes are set, so downloadInfo resolves to "6.5MB /
 * 10.0MB", and 0.65 progress fills 117dp of the button.
 */
@Composable
fun KCUpdateDialogRedStylePreview() {
    KCUpdateDialog(
        updateInfo = UpdateInfo(
            "https://example.com/app.apk",
            2,
            false
        ),
        onDismissRequest = {  },
        onConfirm = {  },
        progress = 0.75f,
        downloadState = DownloadState.DOWNLOADING,
        progressValue = 0.65f,
        downloadedSize = "6.5MB",
        totalSize = "10.0MB",
        style = DialogStyle.RED
    )
}

/**
 * Passes the same arguments as the red-style preview except for DialogStyle.BLUE. This exercises
 * the blue palette, the blue close icon and the non-red image branches.
 */
@Composable
fun KCUpdateDialogBlueStylePreview() {
    KCUpdateDialog(
        updateInfo = UpdateInfo(
            "https://example.com/app.apk",
            2,
            false
        ),
        onDismissRequest = {  },
        onConfirm = {  },
        progress = 0.75f,
        downloadState = DownloadState.DOWNLOADING,
        progressValue = 0.65f,
        downloadedSize = "6.5MB",
        totalSize = "10.0MB",
        style = DialogStyle.BLUE
    )
}

/**
 * Differs from the red-style preview only in the third UpdateInfo argument, which is true here.
 */
@Composable
fun KCUpdateDialogForceUpdateStatePreview() {
    KCUpdateDialog(
        updateInfo = UpdateInfo(
            "https://example.com/app.apk",
            2,
            true
        ),
        onDismissRequest = {  },
        onConfirm = {  },
        progress = 0.75f,
        downloadState = DownloadState.DOWNLOADING,
        progressValue = 0.65f,
        downloadedSize = "6.5MB",
        totalSize = "10.0MB",
        style = DialogStyle.RED
    )
}

/**
 * Passes exactly the same arguments as the red-style preview, so it renders the same mid-download
 * state.
 */
@Composable
fun KCUpdateDialogDownloadingStatePreview() {
    KCUpdateDialog(
        updateInfo = UpdateInfo(
            "https://example.com/app.apk",
            2,
            false
        ),
        onDismissRequest = {  },
        onConfirm = {  },
        progress = 0.75f,
        downloadState = DownloadState.DOWNLOADING,
        progressValue = 0.65f,
        downloadedSize = "6.5MB",
        totalSize = "10.0MB",
        style = DialogStyle.RED
    )
}
