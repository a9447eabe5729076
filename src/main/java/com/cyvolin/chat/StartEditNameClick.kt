package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class StartEditNameClick(
    private val gi: GroupInfo,
    private val editing: MutableState<Int>,
    private val draft: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // 1 marks the group name as the field being edited
        editing.value = 1
        // The draft starts from the current name, so editing begins with existing text.
        draft.value = gi.name
    }
}
