/*
 * Maps a pending message to its acknowledged form: server id, created_at seconds times 1000,
 * sendState 0.
 */
package com.cyvolin.chat

import org.json.JSONObject

internal class DoSendAck(private val r: JSONObject) : (Msg) -> Msg {
    override fun invoke(m: Msg) = m.copy(
        id = r.optLong("id"),
        createdAt = r.optLong("created_at") * 1000L,
        sendState = 0,
    )
}
