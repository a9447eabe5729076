package com.cyvolin.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

@Composable
private fun LazyItemScope.GroupsEntry(groups: MutableState<List<Group>>, page: MutableState<String>) {
    // Badge counts every loaded group and updates whenever groups.value is replaced.
    EntryRow("群聊", groups.value.size, Color(0xFF4C8BF5), onClick = { page.value = "groups" })
}
