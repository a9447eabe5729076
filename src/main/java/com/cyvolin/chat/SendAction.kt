/*
 * Holds the conversation, draft text, mention ids, reply target, message list and list state, so
 * that a send control can call doSend with no arguments. All the sending logic lives in doSend.
 */
package com.cyvolin.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class SendAction(
    private val isGroup: Boolean,
    private val conv: Conv,
    private val scope: CoroutineScope,
    private val text: MutableState<String>,
    private val mentionIds: MutableState<List<Long>>,
    private val replyTo: MutableState<Msg?>,
    private val msgs: MutableState<List<Msg>>,
    private val listState: LazyListState,
) : () -> Unit {
    override fun invoke() =
        doSend(isGroup, conv, scope, text, mentionIds, replyTo, msgs, listState)
}
