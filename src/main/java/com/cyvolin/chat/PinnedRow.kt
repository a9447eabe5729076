/*
 * Shows a one-line preview of the pinned message with a link that scrolls the chat list to it. It
 * reads the pinned, message-list and scroll states shared with the caller, and runs the scroll in
 * the given coroutine scope.
 */
package com.cyvolin.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Pinned message preview row
@Composable
internal fun PinnedRow(pinned: MutableState<Msg?>, scope: CoroutineScope,
                      msgs: MutableState<List<Msg>>, listState: LazyListState) {
    Row(Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text("置顶", color = Color(0xFF4C8BF5), fontSize = 10.sp)
        Spacer(Modifier.width(6.dp))
        // Compose this row only while a message is pinned, since a null value throws here.
        val pm = pinned.value!!
        Text(Api.preview(pm.msgType, pm.content), color = PTXT, fontSize = 12.sp,
            modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text("查看", color = Color(0xFF4C8BF5), fontSize = 11.sp, modifier = Modifier.clickable {
            // The lookup happens at click time, so the index matches the current list.
            val idx = msgs.value.indexOfFirst { it.id == pinned.value!!.id }
            // indexOfFirst gives -1 once the message has left the list, and then nothing scrolls.
            if (idx >= 0) scope.launch { listState.animateScrollToItem(idx) }
        })
    }
}
