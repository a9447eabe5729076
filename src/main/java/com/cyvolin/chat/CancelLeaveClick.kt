/*
 * Click handler that dismisses the leave confirmation by clearing its flag.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class CancelLeaveClick(
    private val confirmLeave: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmLeave.value = false
    }
}
