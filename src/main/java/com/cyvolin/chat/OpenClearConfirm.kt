package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class OpenClearConfirm(
    private val conv: Conv,
    private val sheetForState: MutableState<Conv?>,
    private val confirmClearState: MutableState<Conv?>,
) : (() -> Unit) {
    /**
     * Moves conv from the sheet state into the confirm state, closing the sheet first.
     */
    override fun invoke() {
        sheetForState.value = null
        confirmClearState.value = conv
    }
}
