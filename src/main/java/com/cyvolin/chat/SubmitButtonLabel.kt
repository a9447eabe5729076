package com.cyvolin.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class SubmitButtonLabel(private val sendingState: MutableState<Boolean>) {
    /**
     * Reads sendingState during composition, so the label changes whenever busy flips.
     */
    @Composable
    fun RowScope.Label() { Text(if (sendingState.value) "发送中…" else "塞钱进红包") }
}
