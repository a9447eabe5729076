/*
 * Downloads a URL's bytes and writes them as a new MediaStore image or video entry, returning
 * whether that worked. A blank URL, a non-2xx reply, a missing or empty body, a refused insert, a
 * missing output stream or any thrown exception all end as false.
 */
package com.cyvolin.chat

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** 保存图片/视频到相册：下载后写入 MediaStore（同 QrCode.saveToGallery）。 */
object MediaSaver {
    suspend fun saveUrl(ctx: Context, url: String, name: String): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            if (url.isBlank()) return@runCatching false
            // The whole body is read into memory before any MediaStore row is created.
            val (bytes, type) = Api.client.newCall(Request.Builder().url(Api.abs(url)).build()).execute().use { r ->
                if (!r.isSuccessful) return@runCatching false
                val b = r.body ?: return@runCatching false
                b.bytes() to (b.contentType()?.let { "${it.type}/${it.subtype}" } ?: "")
            }
            if (bytes.isEmpty()) return@runCatching false
            // Without a video Content-Type, a URL such as a.mp4?t=1 still counts as video, because
            // the query is dropped before the .mp4 check.
            val video = type.startsWith("video/") || url.substringBefore('?').endsWith(".mp4", true)
            val mime = type.ifBlank { if (video) "video/mp4" else "image/jpeg" }
            // For example, video/quicktime gives mov and image/jpeg gives jpg.
            val ext = mime.substringAfter('/').substringBefore(';').replace("jpeg", "jpg").replace("quicktime", "mov")
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, "$name.$ext")
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                // RELATIVE_PATH exists only from API 29. Older systems use the default location.
                if (Build.VERSION.SDK_INT >= 29) put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    (if (video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES) + "/Miliao"
                )
            }
            // The collection follows the same video flag that chose the Movies or Pictures folder.
            val collection = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            val uri = ctx.contentResolver.insert(collection, values) ?: return@runCatching false
            ctx.contentResolver.openOutputStream(uri)?.use { it.write(bytes) } ?: return@runCatching false
            true
        }.getOrDefault(false)
    }
}
