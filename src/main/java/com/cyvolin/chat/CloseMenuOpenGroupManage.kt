/*
 * Callback that closes the menu and opens group management by setting both flags in one call.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class CloseMenuOpenGroupManage(
    private val menuOpenState: MutableState<Boolean>,
    private val groupManageOpenState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        menuOpenState.value = false
        groupManageOpenState.value = true
    }
}
