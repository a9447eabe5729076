/*
 * Overwrites the text state wholesale; unlike AppendEmojiAction, it applies no length cap.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class SetTextAction(
    private val text: MutableState<String>,
) : ((String) -> Unit) {
    override fun invoke(value: String) { text.value = value }
}
