/*
 * Closes the plus menu and opens the rpSend dialog by flipping both shared flags.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class OpenRpSendAction(private val plusOpen: MutableState<Boolean>, private val rpSendOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        plusOpen.value = false
        rpSendOpen.value = true
    }
}
