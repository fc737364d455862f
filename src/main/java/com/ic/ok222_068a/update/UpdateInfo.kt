package com.ic.ok222_068a.update

import androidx.compose.ui.graphics.Color
import org.json.JSONObject

data class UpdateInfo(val downloadUrl: String, val versionCode: Int, val forceUpdate: Boolean) {
    companion object {
        /** Reads the update info JSON that the bridge and the update domain hand over. */
        fun fromJson(json: String): UpdateInfo {
            val jsonObject = JSONObject(json)
            return UpdateInfo(
                jsonObject.optString("downloadUrl"),
                jsonObject.optInt("versionCode"),
                jsonObject.optBoolean("forceUpdate")
            )
        }
    }
}

/** The KC update dialog's colour scheme. */
enum class DialogStyle { RED, BLUE }

/** The IC update dialog's background. */
enum class UpdateDialogBackgroundStyle { DARK_BLUE, LIGHT_WHITE, BLACK }

/** FAILED can be retried by hand; it does not restart by itself on Wi-Fi. */
enum class DownloadState { NOT_STARTED, DOWNLOADING, COMPLETED, FAILED }

data class StyleConfig(
    val backgroundColors: List<Color>,
    val borderColors: List<Color>,
    val shadowColor: Color,
    val textColor: Color,
    val imageRes: Int,
    val closeRes: Int
)
