/*
 * Turns Base64 image text into a Bitmap, and writes Bitmaps as JPEG into the shared Pictures
 * collection through MediaStore.
 */
package com.ic.ok222_068a.utils

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import com.blankj.utilcode.util.LogUtils

object Utils {

    /** Decodes plain Base64 or a `data:image/...;base64,` URL; null when it is not an image. */
    fun base64ToBitmap(base64: String): Bitmap? {
        return try {
            // substringAfter returns the whole string when "base64," is absent, so plain Base64
            // passes through unchanged. For "data:image/png;base64,AAA", only "AAA" is decoded.
            val bytes = Base64.decode(base64.substringAfter("base64,"), Base64.DEFAULT)
            // Valid Base64 that is not a decodable image returns null here, not an exception.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /** Saves a JPEG into Pictures; returns its Uri, or [Uri.EMPTY] when it could not be saved. */
    fun saveImageToGallery(context: Context, bitmap: Bitmap, fileName: String): Uri {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
        }
        val resolver = context.contentResolver
        // A null insert means no row was created, so there is nothing to remove.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return Uri.EMPTY
        return try {
            val saved = resolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) } == true
            // The row is deleted whenever compress did not succeed or no stream opened, so a
            // failed save leaves no empty gallery entry.
            if (saved) uri else Uri.EMPTY.also { resolver.delete(uri, null, null) }
        } catch (e: Exception) {
            LogUtils.e("Utils", "saveImageToGallery failed", e)
            resolver.delete(uri, null, null)
            Uri.EMPTY
        }
    }
}
