package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class AppendEmojiAction(
    private val text: MutableState<String>,
) : ((String) -> Unit) {
    override fun invoke(e: String) {
        // Checked before appending, so one emoji can push the length slightly past 1500.
        if (ChatScreenKt.getText(text).length < 1500) {
            ChatScreenKt.setText(text, ChatScreenKt.getText(text) + e)
        }
    }
}
