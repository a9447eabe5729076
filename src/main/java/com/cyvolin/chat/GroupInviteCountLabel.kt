/*
 * Builds the invite button label from the shared selection set and recomposes whenever that set
 * changes, so the shown count follows the current selection.
 */
package com.cyvolin.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class GroupInviteCountLabel(
    private val selState: MutableState<Set<Long>>,
) {

    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = if (selState.value.isEmpty()) {
                "邀请"
            } else {
                "邀请(${selState.value.size})"
            },
        )
    }
}
