package com.cyvolin.chat

import androidx.compose.runtime.MutableState

class AmountInputHandler(private val amountDelegate: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        // Keeps only digits and '.', so "¥1.5a" becomes "1.5"; the dot count isn't limited.
        amountDelegate.value = it.filter { c -> c.isDigit() || c == '.' }
    }
}
