package com.cyvolin.chat

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

/** Downloads [url] (resolved through [Api.abs]) to [dest] via a .part file.
 *  True when [dest] already exists and is non-empty or the download left it non-empty;
 *  false on any failure. */
internal suspend fun downloadTo(dest: File, url: String): Boolean = withContext(Dispatchers.IO) {
    try {
        if (dest.exists() && dest.length() > 0L) true
        else {
            Api.ensureHost()
            Api.client.newCall(Request.Builder().url(Api.abs(url)).build()).execute().use { resp ->
                val body = if (resp.isSuccessful) resp.body else null
                if (body == null) false
                else {
                    dest.parentFile?.mkdirs()
                    // Copying into .part first means a failed copy never leaves a truncated dest
                    // that the non-empty check above would accept.
                    val tmp = File(dest.absolutePath + ".part")
                    body.byteStream().use { input -> FileOutputStream(tmp).use { out -> input.copyTo(out) } }
                    // An empty body counts as failure, and the empty .part file is removed.
                    if (tmp.length() <= 0L) { tmp.delete(); false }
                    else { if (dest.exists()) dest.delete(); tmp.renameTo(dest); dest.length() > 0L }
                }
            }
        }
    } catch (e: Throwable) { false }
}
