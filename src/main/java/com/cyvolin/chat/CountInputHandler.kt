package com.cyvolin.chat

import androidx.compose.runtime.MutableState

class CountInputHandler(private val countDelegate: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        // Keeps digits only, so "3个" becomes "3". Empty input stays empty.
        countDelegate.value = it.filter { c -> c.isDigit() }
    }
}
