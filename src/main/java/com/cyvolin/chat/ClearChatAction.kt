/*
 * Callable that closes the open chat by setting the shared conversation state to null.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

private class ClearChatAction(private val chat: MutableState<Conv?>) : () -> Unit {
    override fun invoke() {
        chat.value = null
    }
}
