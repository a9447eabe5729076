/*
 * Callback that closes the menu and opens the remark editor. It first fills the draft with the
 * conversation's current name.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class OpenRemarkAction(
    private val conv: Conv,
    private val menuOpenState: MutableState<Boolean>,
    private val remarkDraftState: MutableState<String>,
    private val remarkOpenState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        menuOpenState.value = false
        remarkDraftState.value = conv.name
        remarkOpenState.value = true
    }
}
