/*
 * Back-arrow glyph drawn as large 26 sp text in PTXT, for row content.
 */
package com.cyvolin.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val groupManageBackArrow: @Composable RowScope.() -> Unit = {
    Text(text = "‹", color = PTXT, fontSize = 26.sp)
}
