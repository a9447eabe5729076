/*
 * Closes the menu, turns multi-select mode on and makes this message's id the only selection.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class MultiSelectAction(
    private val msg: Msg, private val menuFor: MutableState<Msg?>,
    private val multiMode: MutableState<Boolean>, private val multiSel: MutableState<Set<Long>>,
) : () -> Unit {
    override fun invoke() { menuFor.value = null; multiMode.value = true; multiSel.value = setOf(msg.id) }
}
