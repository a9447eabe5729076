/*
 * Renders a friend picker into a lazy list, one row per friend with an avatar, a display name and
 * a checkbox. The class is itself a LazyListScope function, so it can be passed wherever list
 * content is expected. It shares three states with its caller: the friend list it reads, a busy
 * flag that disables row taps, and the set of selected friend ids that both the row and the
 * checkbox write.
 */
package com.cyvolin.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class GroupInviteList(
    private val friendsState: MutableState<List<Friend>>,
    private val busyState: MutableState<Boolean>,
    private val selState: MutableState<Set<Long>>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // The list is read once, so the key lambda and each row index the same snapshot.
        val items = friendsState.value
        scope.items(
            count = items.size,
            key = { items[it].id },
        ) { idx ->
            val f = items[idx]
            val rowEnabled = !busyState.value
            // Tapping the row toggles the friend's selection.
            val rowClick = remember(f) {
                {
                    selState.value = if (f.id in selState.value) selState.value - f.id else selState.value + f.id
                }
            }
            val rowMod = Modifier
                .fillMaxWidth()
                .clickable(enabled = rowEnabled, onClick = rowClick)
                .padding(horizontal = 14.dp, vertical = 8.dp)
            val rowArrangement = Arrangement.Start
            val rowVAlign = Alignment.CenterVertically
            Row(modifier = rowMod, horizontalArrangement = rowArrangement, verticalAlignment = rowVAlign) {
                AvatarBox(f.name, f.avatar, false, f.online, 38)
                Spacer(Modifier.width(10.dp))
                // A blank name such as "  " falls back to the username.
                val labelText = if (f.name.isBlank()) f.username else f.name
                // The weight gives the label the leftover width, so the checkbox stays at the
                // row's end.
                val labelMod = Modifier.weight(1f)
                val labelOverflow = TextOverflow.Ellipsis
                val labelLines = 1
                Text(
                    text = labelText,
                    modifier = labelMod,
                    fontSize = 15.sp,
                    overflow = labelOverflow,
                    maxLines = labelLines,
                )
                val checked = selState.value.contains(f.id)
                // Unlike the row toggle, this applies the value it is given; adding an id that is
                // already present leaves the set unchanged.
                val onCheck = remember(f) {
                    { isChecked: Boolean ->
                        selState.value = if (isChecked) selState.value + f.id else selState.value - f.id
                    }
                }
                Checkbox(checked = checked, onCheckedChange = onCheck)
            }
        }
    }
}
