/*
 * Callable that only sets the add-open flag to false, with no reload.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class DismissAddOpen(private val addOpenState: MutableState<Boolean>) : (() -> Unit) {
    override fun invoke() {
        addOpenState.value = false
    }
}
