/*
 * Turns a picked image into a user search. It decodes the QR text off the main thread and parses a
 * user id from it, then fills the keyword field and starts the search. It shows a toast and stops
 * when either step yields nothing.
 */
package com.cyvolin.chat

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun pickQrSearch(
    ctx: Context,
    uri: Uri,
    busy: MutableState<Boolean>,
    kw: MutableState<String>,
    scope: CoroutineScope,
    tip: MutableState<String>,
    searched: MutableState<Boolean>,
    hit: MutableState<UserHit?>
) {
    val text = decodeQrText(ctx, uri)
    // Cleared before the checks, so both early returns leave busy false.
    busy.value = false
    if (text.isNullOrBlank()) {
        toast(ctx, "图片里没识别到二维码")
        return
    }
    val id = parseQrUserId(text)
    if (id == null) {
        toast(ctx, "这不是用户二维码")
        return
    }
    kw.value = id.toString()
    doSearch(scope, tip, busy, searched, hit, id.toString())
}
