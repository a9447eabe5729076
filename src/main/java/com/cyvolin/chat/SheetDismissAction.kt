/*
 * Hides the sheet by clearing the conversation it was opened for.
 */
package com.cyvolin.chat

internal class SheetDismissAction(private val sheetFor: androidx.compose.runtime.MutableState<Conv?>) : () -> Unit {
    override fun invoke() {
        sheetFor.value = null
    }
}
