/*
 * Cancel label with no color set, so it inherits the surrounding content color.
 */
package com.cyvolin.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val groupManageCancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "取消")
}
