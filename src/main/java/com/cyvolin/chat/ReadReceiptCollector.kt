package com.cyvolin.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

/** Marks own unread messages as read when the peer of a single chat reads it. */
class ReadReceiptCollector(
    private val conv: Conv,
    private val msgs: MutableState<List<Msg>>,
) : FlowCollector<JSONObject> {
    /**
     * Prefers "user_id", falls back to "reader_id", and yields 0 when both are missing.
     */
    override suspend fun emit(value: JSONObject) {
        val readerId = value.optLong("user_id", value.optLong("reader_id", 0))
        // Only chatType 1 is handled; either the reader id or "peer_id" matching conv.peerId
        // counts.
        if (conv.chatType == 1 && (readerId == conv.peerId || value.optLong("peer_id") == conv.peerId)) {
            // readAt is stored in seconds, e.g. 12_345 ms gives 12.
            val now = System.currentTimeMillis() / 1000
            // Only unstamped own messages get the time; already-read ones keep their earlier
            // readAt.
            msgs.value = msgs.value.map { m ->
                if (m.mine && m.readAt == 0L) m.copy(readAt = now) else m
            }
        }
    }
}
