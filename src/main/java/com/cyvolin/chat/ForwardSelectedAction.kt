/*
 * Collects the selected messages with positive ids, in list order, into forwardMsgs. If there are
 * none, forwardMsgs keeps its old value.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class ForwardSelectedAction(
    private val msgs: MutableState<List<Msg>>,
    private val multiSel: MutableState<Set<Long>>,
    private val forwardMsgs: MutableState<List<Msg>>,
) : () -> Unit {
    override fun invoke() {
        val list = msgs.value.filter { multiSel.value.contains(it.id) && it.id > 0 }
        if (list.isNotEmpty()) forwardMsgs.value = list
    }
}
