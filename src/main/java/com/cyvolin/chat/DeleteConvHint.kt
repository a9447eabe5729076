/*
 * Dialog text explaining that deleting a conversation only hides it on this device.
 */
package com.cyvolin.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val deleteConvHint: @Composable () -> Unit = {
    Text(text = "删除后本机不再显示该会话的聊天记录（对方不受影响），有新的消息会重新出现。")
}
