/*
 * Copies the typed text into blessingState unchanged, acting as a text-change callback.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

class BlessingInputHandler(private val blessingState: MutableState<String>) : (String) -> Unit {
    override fun invoke(input: String) {
        blessingState.value = input
    }
}
