/*
 * Draws one friend row of the forward sheet for a list index, using the shared busy and selection
 * state. Tapping the row and toggling its checkbox both get handlers built from the same selection
 * key. Row taps are ignored while busy is true.
 */
package com.cyvolin.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 转发面板: 好友列表项
internal class ForwardSheetFriendItem(
    private val items: List<Friend>,
    private val busyState: MutableState<Boolean>,
    private val selState: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int): Unit = with(itemScope){
        val f = items[index]
        // The "f:" prefix keeps friend ids apart from group ids in the one shared set, e.g. friend
        // 7 becomes "f:7".
        val key = "f:${f.id}"
        val isEnabled = !busyState.value
        
        // The keyed remember rebuilds this handler only when the row's key changes, not on each
        // recomposition.
        val tap = remember(key) { ForwardToggleFriend(key, selState) }
        val modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = isEnabled, onClick = tap)
            .padding(horizontal = 14.dp, vertical = 8.dp)
        Row(
            modifier = modifier,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AvatarBox(f.name, f.avatar, isRound = false, false, sizeDp = 38)
            Spacer(Modifier.width(10.dp))
            // Blank or whitespace-only names fall back to the username.
            val label = if (f.name.isBlank()) f.username else f.name
            Text(label, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            if (f.id == 154L) Text("客服", color = PSUB, fontSize = 11.sp)
            // Reading the state here makes the checkbox recompose whenever the selection set is
            // replaced.
            val chk = selState.value.contains(key)
            // Also keyed on the selection key, so the checkbox handler is rebuilt only when the
            // row's friend changes.
            val onCheck = remember(key) { ForwardCheckFriend(key, selState) }
            Checkbox(checked = chk, onCheckedChange = onCheck)
        }
    }
}
