/*
 * Suspends while collecting read-receipt socket events into this conversation's message-list
 * state.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

 internal suspend fun collectReadReceipts(conv: Conv, msgs: MutableState<List<Msg>>) {
    SocketMgr.reads.collect(ReadReceiptCollector(conv, msgs))
}
