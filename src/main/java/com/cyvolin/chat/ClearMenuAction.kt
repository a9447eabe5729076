/*
 * Callback that dismisses the message menu by setting its state to null.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class ClearMenuAction(
    private val menuForState: MutableState<Msg?>
) : () -> Unit {
    override fun invoke() { menuForState.value = null }
}
