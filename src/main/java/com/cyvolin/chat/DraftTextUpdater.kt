package com.cyvolin.chat

import androidx.compose.runtime.MutableState

private class DraftTextUpdater(
    private val editing: MutableState<Int>,
    private val draft: MutableState<String>
) : (String) -> Unit {
    /**
     * Longer input is cut down rather than rejected, so pasting 300 characters outside mode 1
     * keeps the first 255.
     */
    override fun invoke(value: String) {
        // Editing mode 1 caps the input at 64 characters, every other mode at 255.
        draft.value = value.take(if (editing.value == 1) 64 else 255)
    }
}
