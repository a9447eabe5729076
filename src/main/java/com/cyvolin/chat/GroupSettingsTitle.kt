/*
 * Receiver-less group settings title at 17 sp and medium weight, so it fits any plain composable
 * slot.
 */
package com.cyvolin.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal val groupSettingsTitle: @Composable () -> Unit = {
    Text(
        text = "群设置",
        fontSize = 17.sp,
        fontWeight = FontWeight.Medium
    )
}
