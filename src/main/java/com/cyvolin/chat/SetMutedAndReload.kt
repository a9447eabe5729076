/*
 * Sends the wanted muted flag through Api.convSet, then reloads the list without checking that
 * call's result.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal suspend fun setMutedAndReload(
    sf: Conv,
    want: Boolean,
    loading: MutableState<Boolean>,
    convs: MutableState<List<Conv>>,
    err: MutableState<String>,
) {
    Api.convSet(sf.chatType, sf.peerId, muted = want)
    loadConvs(loading, convs, err, quiet = true)
}
