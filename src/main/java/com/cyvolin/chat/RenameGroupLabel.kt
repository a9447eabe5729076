package com.cyvolin.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Small 13 sp rename label with a RowScope receiver, so it fills row content.
 */
internal val renameGroupLabel: @Composable RowScope.() -> Unit = {
    Text(text = "改名", fontSize = 13.sp)
}
