/*
 * Leaves multi-select mode and empties the selection, so the bar's count drops to zero.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class ClearMultiSelAction(
    private val multiMode: MutableState<Boolean>,
    private val multiSel: MutableState<Set<Long>>,
) : () -> Unit {
    override fun invoke() {
        multiMode.value = false
        multiSel.value = emptySet()
    }
}
