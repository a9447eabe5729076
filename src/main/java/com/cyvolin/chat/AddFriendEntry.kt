/*
 * Renders the add-friend entry row in a lazy list; tapping it requests the "add" page.
 */
package com.cyvolin.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.addFriendHeader(onPage: (String) -> Unit) {
    EntryRow("添加好友", -1, CBLUE, onClick = { onPage("add") })
}
