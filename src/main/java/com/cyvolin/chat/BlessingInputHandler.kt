package com.cyvolin.chat

import androidx.compose.runtime.MutableState

class BlessingInputHandler(private val blessingDelegate: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        // Stored exactly as typed, with no filtering or trimming.
        blessingDelegate.value = it
    }
}
