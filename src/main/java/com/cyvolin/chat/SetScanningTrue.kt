/*
 * Click callback that takes no arguments and sets the shared scanning flag to true.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState


internal class SetScanningTrue(private val scanningState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        scanningState.value = true
    }
}
