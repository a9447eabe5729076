package com.cyvolin.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TogglePinAction(
    private val scope: CoroutineScope,
    private val convPinnedState: MutableState<Boolean>,
    private val menuOpenState: MutableState<Boolean>,
    private val conv: Conv
) : () -> Unit {
    override fun invoke() {
        // The new value is captured once so the UI and the request agree.
        val v = !convPinnedState.value
        convPinnedState.value = v
        menuOpenState.value = false
        scope.launch {
            // A failed request puts the local pinned flag back to what the server keeps.
            if (!runCatching { Api.convSet(conv.chatType, conv.peerId, pinned = v) }.getOrDefault(false)) convPinnedState.value = !v
        }
    }
}
