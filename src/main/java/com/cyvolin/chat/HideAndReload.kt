/*
 * Asks Api to hide a conversation and reloads the list only when that call returns false.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal suspend fun hideAndReload(
    sf: Conv,
    loading: MutableState<Boolean>,
    convs: MutableState<List<Conv>>,
    err: MutableState<String>,
) {
    val ok = Api.hideConv(sf.chatType, sf.peerId)
    if (!ok) loadConvs(loading, convs, err, quiet = true)
}
