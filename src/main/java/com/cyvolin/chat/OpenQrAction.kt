/*
 * A callback that only sets the shared qrOpen flag to true and never resets it.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

class OpenQrAction(private val qrOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { qrOpen.value = true }
}
