/*
 * Replaces the selection with every positive message id. For example, ids [5, -1, 7] give {5, 7}.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class SelectAllMsgsAction(
    private val msgs: MutableState<List<Msg>>,
    private val multiSel: MutableState<Set<Long>>,
) : () -> Unit {
    override fun invoke() {
        multiSel.value = msgs.value.filter { it.id > 0 }.map { it.id }.toSet()
    }
}
