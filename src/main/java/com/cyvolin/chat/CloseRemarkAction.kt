/*
 * Callback that closes the remark dialog by clearing its shared open flag.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class CloseRemarkAction(private val remarkOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        remarkOpen.value = false
    }
}
