/*
 * Keeps only digits and dots from typed text before storing it, so "1a2.5" becomes "12.5".
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

class AmountInputHandler(private val amountState: MutableState<String>) : (String) -> Unit {
    override fun invoke(input: String) {
        amountState.value = input.filter { c -> c.isDigit() || c == '.' }
    }
}
