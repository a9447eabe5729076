package com.cyvolin.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

@Composable
private fun LazyItemScope.RequestsEntry(pending: Int, page: MutableState<String>) {
    // A negative pending count is clamped, so -3 shows as 0 rather than a negative badge.
    EntryRow(
        label = "新的朋友",
        badge = pending.coerceAtLeast(0),
        iconBg = Color(0xFFF5A623),
        onClick = { page.value = "requests" },
    )
}
