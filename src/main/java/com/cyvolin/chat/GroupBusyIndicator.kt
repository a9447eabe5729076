/*
 * Shows a small spinner inside a row while the shared busy flag is true, and nothing otherwise.
 */
package com.cyvolin.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.GroupBusyIndicator(busy: MutableState<Boolean>) {
    if (busy.value) {
        // Size precedes padding, so the 6dp end gap comes out of the 18dp box.
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp).padding(end = 6.dp),
            strokeWidth = 2.dp,
        )
    }
}
