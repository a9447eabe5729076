/*
 * Renders the placeholder row for an empty friend list inside a lazy list, choosing its message by
 * whether a search keyword is active.
 */
package com.cyvolin.chat

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.emptyFriends(kw: String) {
    // A non-empty kw shows the no-matching-friends message, and an empty kw shows the
    // no-friends-yet message.
    Text(if (kw.isNotEmpty()) "没有找到相关好友" else "还没有好友", modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp), color = CSUB, fontSize = 13.sp, textAlign = TextAlign.Center)
}
