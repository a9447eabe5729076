/*
 * Sets this message as the reply target and closes the message menu.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class ReplyAction(
    private val mf: Msg, private val replyTo: MutableState<Msg?>, private val menuFor: MutableState<Msg?>,
) : () -> Unit {
    override fun invoke() { replyTo.value = mf; menuFor.value = null }
}
