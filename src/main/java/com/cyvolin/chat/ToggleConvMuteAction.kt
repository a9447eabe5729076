package com.cyvolin.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ToggleConvMuteAction(
    private val scope: CoroutineScope,
    private val convMutedState: MutableState<Boolean>,
    private val menuOpenState: MutableState<Boolean>,
    private val conv: Conv
) : () -> Unit {
    override fun invoke() {
        // The new value is captured once so the UI and the request agree.
        val v = !convMutedState.value
        convMutedState.value = v
        menuOpenState.value = false
        scope.launch {
            // A failed request puts the local muted flag back to what the server keeps.
            if (!runCatching { Api.convSet(conv.chatType, conv.peerId, muted = v) }.getOrDefault(false)) convMutedState.value = !v
        }
    }
}
