package com.cyvolin.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

/** Updates the pinned message of this conversation. */
class PinnedCollector(
    private val conv: Conv,
    private val pinned: MutableState<Msg?>,
) : FlowCollector<JSONObject> {
    override suspend fun emit(value: JSONObject) {
        // A missing "chat_type" counts as 1.
        if (value.optInt("chat_type", 1) != conv.chatType) return
        // A missing "to_id" reads as 0.
        if (value.optLong("to_id") != conv.peerId) return
        // A "msg" that is present but not an object also clears the pin.
        value.optJSONObject("msg")?.let { pinned.value = Api.fromSocket(it, conv.chatType) }
            ?: run { pinned.value = null } // no message clears the pinned entry
    }
}
