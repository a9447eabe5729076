/*
 * Keeps only digits from typed text before storing it, so "3x" becomes "3".
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

class CountInputHandler(private val count: MutableState<String>) : (String) -> Unit {
    override fun invoke(input: String) {
        count.value = input.filter { c -> c.isDigit() }
    }
}
