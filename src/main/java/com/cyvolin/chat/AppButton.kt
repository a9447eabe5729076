/*
 * Wraps a Material button whose container colour is chosen by danger between two fixed colours.
 * The label is always white, and the click handler and enabled flag pass straight through.
 */
package com.cyvolin.chat

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** 通用按钮：danger 时为红色，否则为主题蓝。 */
@Composable
fun AppButton(label: String, enabled: Boolean, danger: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick, enabled = enabled,
        colors = ButtonDefaults.buttonColors(containerColor = if (danger) Color(0xFFE53935) else Color(0xFF3C7DF6)),
    ) { Text(label, color = Color.White) }
}
