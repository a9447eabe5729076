/*
 * Appends the given string to the text state, but only while the text is under 1500 chars, so one
 * append can push it past 1500.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class AppendEmojiAction(
    private val text: MutableState<String>,
) : ((String) -> Unit) {
    override fun invoke(e: String) {
        if (text.value.length < 1500) {
            text.value = text.value + e
        }
    }
}
