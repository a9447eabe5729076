/*
 * Switches from the menu to the leave confirmation by closing the menu and raising the confirm
 * flag.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class ConfirmLeaveOpenAction(private val menuOpen: MutableState<Boolean>, private val confirmLeave: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        menuOpen.value = false
        confirmLeave.value = true
    }
}
