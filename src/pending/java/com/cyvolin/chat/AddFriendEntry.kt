package com.cyvolin.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun LazyItemScope.AddFriendEntry(page: MutableState<String>) {
    // Badge is -1 here; the other entries pass counts of zero or more.
    EntryRow("添加好友", -1, CBLUE, onClick = { page.value = "add" })
}
