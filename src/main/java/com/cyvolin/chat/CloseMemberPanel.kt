/*
 * Hides the member panel and leaves mention mode together when invoked as a no-argument callback.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class CloseMemberPanel(
    private val showMembersState: MutableState<Boolean>,
    private val mentionModeState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showMembersState.value = false
        mentionModeState.value = false
    }

}
