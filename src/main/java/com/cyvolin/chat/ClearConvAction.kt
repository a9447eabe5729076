package com.cyvolin.chat

import kotlinx.coroutines.launch

internal class ClearConvAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val confirmClear: androidx.compose.runtime.MutableState<Conv?>,
    private val convs: androidx.compose.runtime.MutableState<List<Conv>>,
    private val conv: Conv,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val err: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Close the confirmation before touching the list, so it can't fire twice for conv.
        confirmClear.value = null
        // remove locally right away, then reload from the server
        convs.value = convs.value.filter { !(it.chatType == conv.chatType && it.peerId == conv.peerId) }
        scope.launch {
            // Reload from the server whichever result clearConv returns, so the list ends up as
            // server state.
            if (!Api.clearConv(conv.chatType, conv.peerId)) loadConvs(loading, convs, err, true)
            else loadConvs(loading, convs, err, true)
        }
    }
}
