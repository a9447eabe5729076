/*
 * Click handler that hides the menu by setting its shared open flag to false.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class CloseMenuAction(private val menuOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        menuOpen.value = false
    }
}
