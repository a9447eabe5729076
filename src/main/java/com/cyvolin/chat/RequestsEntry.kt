/*
 * Renders the new-friends entry row with an orange dot, which opens the "requests" page.
 */
package com.cyvolin.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun LazyItemScope.pendingHeader(pending: Int, onPage: (String) -> Unit) {
    // The pending count is clamped at zero, so a count of -2 shows as 0.
    EntryRow(
        title = "新的朋友",
        count = pending.coerceAtLeast(0),
        dot = Color(0xFFF5A623),
        onClick = { onPage("requests") },
    )
}
