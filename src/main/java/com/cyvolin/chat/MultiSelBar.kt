/*
 * Draws the bar shown during multi-select: the selected count, select all, cancel and forward.
 * Each button is wired to an action object over the shared selection state.
 */
package com.cyvolin.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun MultiSelBar(
    multiSel: MutableState<Set<Long>>,
    msgs: MutableState<List<Msg>>,
    multiMode: MutableState<Boolean>,
    forwardMsgs: MutableState<List<Msg>>,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This counts every id in the selection set, whether or not it is still in the current
        // message list.
        Text("已选 ${multiSel.value.size} 条", color = PSUB, fontSize = 13.sp)
        // remember without keys keeps the first action it builds. The action reads the states'
        // current values on each click, but it stays tied to the MutableState objects passed on
        // first composition.
        val onSelectAll = remember { SelectAllMsgsAction(msgs, multiSel) }
        TextButton(onClick = onSelectAll) { Text("全选", fontSize = 13.sp) }
        Spacer(Modifier.weight(1f))
        val onClear = remember { ClearMultiSelAction(multiMode, multiSel) }
        TextButton(onClick = onClear) {
            Text("取消", fontSize = 13.sp)
        }
        val onForward = remember { ForwardSelectedAction(msgs, multiSel, forwardMsgs) }
        // The button is enabled whenever anything is selected, yet forwarding does nothing if
        // every selected id is zero or below.
        Button(
            onClick = onForward,
            enabled = multiSel.value.isNotEmpty(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        ) {
            Text("转发", fontSize = 13.sp)
        }
    }
}
