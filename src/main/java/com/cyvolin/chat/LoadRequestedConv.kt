/*
 * Finds the recent conversation matching a requested chat type and peer id, opens it if found, and
 * always clears the request afterwards.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal suspend fun loadRequestedConv(
    req: Pair<Int, Long>?,
    activity: MainActivity,
    chat: MutableState<Conv?>,
) {
    val c = req ?: return
    val conv = runCatching { Api.recent().find { it.chatType == c.first && it.peerId == c.second } }.getOrNull()
    if (conv != null) {
        chat.value = conv
    }
    activity.openReq.value = null
}
