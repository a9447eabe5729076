/*
 * Folds each incoming JSON message into the conversation list state by finding the entry keyed by
 * chat type and peer, refreshing its preview, time and unread count, re-sorting, and publishing
 * the new unread total.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

// Updates the matching conversation from an incoming message; an unknown
// peer (not from us) triggers a full reload of conversations and friends.
internal class ConvMessageCollector(
    private val scope: CoroutineScope,
    private val convs: MutableState<List<Conv>>,
    private val loading: MutableState<Boolean>,
    private val err: MutableState<String>,
    private val friends: MutableState<List<Friend>>,
) : FlowCollector<JSONObject> {
    override suspend fun emit(value: JSONObject) {
        val m = value
        val ct = m.optInt("chat_type", 1)
        val rawFrom = m.optLong("from_id")
        // Group messages (chat_type 2) and our own sends are keyed by to_id; a direct message from
        // 7 gets peerId 7.
        val peerId = if (ct == 2 || rawFrom == Api.myId) m.optLong("to_id") else rawFrom
        val isMine = rawFrom == Api.myId
        val idx = convs.value.indexOfFirst { it.chatType == ct && it.peerId == peerId }
        // Our own message to a peer not in the list changes nothing and triggers no reload.
        if (idx >= 0 || isMine) {
            if (idx >= 0) {
                val old = convs.value[idx]
                val newMsgType = m.optInt("msg_type", old.msgType)
                // Own messages reset unread to zero while others add one; a missing msg_type keeps
                // the old type, and created_at is multiplied by 1000.
                val updated = old.copy(
                    id = m.optLong("id"),
                    last = Api.preview(newMsgType, m.optString("content")),
                    time = m.optLong("created_at") * 1000,
                    unread = (if (isMine) 0 else old.unread + 1),
                    msgType = newMsgType,
                )
                val list = convs.value.toMutableList(); list[idx] = updated
                convs.value = sort(list)
                SocketMgr.setUnread(convs.value.sumOf { it.unread })
            }
        } else {
            loadConvs(loading, convs, err, true)
            // A failed friends fetch is absorbed by runCatching, leaving the previous friends
            // list.
            scope.runCatching { Api.friends() }.onSuccess { friends.value = it }
        }
    }
}
