/*
 * Cancel label for row content, such as a button, tinted with PTXT.
 */
package com.cyvolin.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val forwardCancelLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "取消",
        color = PTXT
    )
}
