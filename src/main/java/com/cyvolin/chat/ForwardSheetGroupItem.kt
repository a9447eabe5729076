/*
 * Draws one group row of the forward sheet for a list index, using the shared busy and selection
 * state. Tapping the row and toggling its checkbox both get handlers built from the same selection
 * key. Row taps are ignored while busy is true.
 */
package com.cyvolin.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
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

// 转发面板: 群聊列表项
internal class ForwardSheetGroupItem(
    private val items: List<Group>,
    private val busyState: MutableState<Boolean>,
    private val selState: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int): Unit = with(itemScope){
        val g = items[index]
        // The "g:" prefix keeps group ids apart from friend ids in the one shared set, e.g. group
        // 7 becomes "g:7".
        val key = "g:${g.id}"
        val isEnabled = !busyState.value
        
        // The keyed remember rebuilds this handler only when the row's key changes, not on each
        // recomposition.
        val tap = remember(key) { ForwardToggleGroup(key, selState) }
        val modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = isEnabled, onClick = tap)
            .padding(horizontal = 14.dp, vertical = 8.dp)
        Row(
            modifier = modifier,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Passes isRound = true here, where friend rows pass false.
            AvatarBox(g.name, g.avatar, isRound = true, false, sizeDp = 38)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(g.name, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Shows the member count with the 人 unit, e.g. 12 members gives "12 人".
                Text("${g.memberCount} 人", color = PSUB, fontSize = 11.sp)
            }
            // Reading the state here makes the checkbox recompose whenever the selection set is
            // replaced.
            val chk = selState.value.contains(key)
            val onCheck = remember(key) { ForwardCheckGroup(key, selState) }
            Checkbox(checked = chk, onCheckedChange = onCheck)
        }
    }
}
