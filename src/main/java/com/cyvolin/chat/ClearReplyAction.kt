/*
 * Clears the reply target by setting the shared reply state to null.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class ClearReplyAction(
    private val replyTo: MutableState<Msg?>,
) : () -> Unit {
    override fun invoke() { replyTo.value = null }
}
