package com.cyvolin.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

/** Replaces a recalled message of this chat type with a recall notice. */
class RecallCollector(
    private val conv: Conv,
    private val msgs: MutableState<List<Msg>>,
) : FlowCollector<JSONObject> {
    override suspend fun emit(value: JSONObject) {
        // A missing "chat_type" counts as 1.
        if (value.optInt("chat_type", 1) != conv.chatType) return
        val id = value.optLong("id")
        // Matches by id alone; a missing "id" gives 0, and no match leaves contents unchanged.
        msgs.value = msgs.value.map { m ->
            if (m.id == id) m.copy(recalled = true, content = "消息已撤回", status = 99) else m
        }
    }
}
