/*
 * Callback that hides the plus menu by clearing its shared open flag.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class ClosePlusMenuAction(private val plusOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        plusOpen.value = false
    }
}
