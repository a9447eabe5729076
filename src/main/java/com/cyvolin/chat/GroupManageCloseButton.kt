/*
 * Text button with a fixed label that calls onClose when tapped and holds no state.
 */
package com.cyvolin.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun GroupManageCloseButton(onClose: () -> Unit) {
    TextButton(
        onClick = onClose,
    ) {
        Text("关闭")
    }
}
