package com.cyvolin.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class SubmitButtonLabel(private val busyDelegate: MutableState<Boolean>) {
    /**
     * Reads busyDelegate during composition, so the label changes whenever busy flips.
     */
    @Composable
    fun RowScope.Label() { Text(if (busyDelegate.value) "发送中…" else "塞钱进红包") }
}
