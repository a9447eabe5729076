/*
 * Makes this message the context-menu target, except while multi-select mode is on.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class OpenMessageMenuAction(
    private val m: Msg,
    private val multiMode: MutableState<Boolean>,
    private val menuFor: MutableState<Msg?>,
) : () -> Unit {
    override fun invoke() {
        if (!multiMode.value) menuFor.value = m
    }
}
