/*
 * Callback that closes the menu and shows the member list. It also turns mention mode off in the
 * same call.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class CloseMenuOpenMembers(
    private val menuOpenState: MutableState<Boolean>,
    private val mentionModeState: MutableState<Boolean>,
    private val showMembersState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        menuOpenState.value = false
        mentionModeState.value = false
        showMembersState.value = true
    }
}
