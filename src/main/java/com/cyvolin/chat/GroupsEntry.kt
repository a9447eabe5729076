package com.cyvolin.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun LazyItemScope.groupsHeader(groups: () -> List<Group>, onPage: (String) -> Unit) {
    // Badge counts every loaded group and updates whenever the groups list is replaced.
    EntryRow("群聊", groups().size, Color(0xFF4C8BF5), onClick = { onPage("groups") })
}
