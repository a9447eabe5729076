/*
 * Stores input into kw with non-digits dropped and cut to 12 characters, so "a1-2" becomes "12".
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

class DigitsOnlyFilter(private val kw: MutableState<String>) : (String) -> Unit {
    override fun invoke(input: String) {
        kw.value = input.filter { it.isDigit() }.take(12)
    }
}
