/*
 * Cancel handler that hides the leave confirmation without contacting the server.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class DismissLeaveAction(private val confirmLeave: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmLeave.value = false
    }
}
