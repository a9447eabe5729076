/*
 * Closes the message menu and makes this one message the whole forward list.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class ForwardAction(
    private val mf: Msg, private val menuFor: MutableState<Msg?>, private val forwardMsgs: MutableState<List<Msg>>,
) : () -> Unit {
    override fun invoke() { menuFor.value = null; forwardMsgs.value = listOf(mf) }
}
