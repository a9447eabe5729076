/*
 * Confirmation prompt warning that leaving stops this group's messages.
 */
package com.cyvolin.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val leaveGroupConfirmText: @Composable () -> Unit = {
    Text(text = "退出后将不再接收该群消息，确定退出？")
}
