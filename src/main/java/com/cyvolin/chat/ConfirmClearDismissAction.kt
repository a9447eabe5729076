/*
 * Dismisses the clear confirmation by resetting its pending conversation to null.
 */
package com.cyvolin.chat

internal class ConfirmClearDismissAction(private val confirmClear: androidx.compose.runtime.MutableState<Conv?>) : () -> Unit {
    override fun invoke() {
        confirmClear.value = null
    }
}
