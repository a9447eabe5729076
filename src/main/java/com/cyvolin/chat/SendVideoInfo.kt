/*
 * Copies the video at a content Uri into a timestamped file in the cache's vid folder, on the IO
 * dispatcher, then reads its duration from the same Uri. It returns the copied file with whole
 * seconds, or null if copying fails.
 */
package com.cyvolin.chat

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers

internal suspend fun sendVideoInfo(context: Context, uri: Uri): Pair<File, Int>? =
    kotlinx.coroutines.withContext(Dispatchers.IO) {
        try {
            val dir = File(context.cacheDir, "vid").apply { mkdirs() }
            val f = File(dir, "v_${System.currentTimeMillis()}.mp4")
            // A null stream throws here, so the whole call returns null.
            context.contentResolver.openInputStream(uri)!!.use { i ->
                FileOutputStream(f).use { o -> i.copyTo(o) }
            }
            // Duration in seconds; stays 0 when the metadata can't be read
            var dur = 0
            val r = MediaMetadataRetriever()
            try {
                r.setDataSource(context, uri)
                val ms = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toLongOrNull() ?: 0L
                // Integer division truncates, so 90500 ms gives 90 seconds.
                dur = (ms / 1000).toInt()
            } catch (e: Throwable) {
            } finally {
                // Release errors are ignored, so the copied file is still returned.
                runCatching { r.release() }
            }
            Pair(f, dur)
        } catch (t: Throwable) {
            null
        }
    }
