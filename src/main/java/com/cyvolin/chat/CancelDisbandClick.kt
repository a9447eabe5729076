/*
 * Click handler that dismisses the disband confirmation by clearing its flag.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class CancelDisbandClick(
    private val confirmDisband: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmDisband.value = false
    }
}
