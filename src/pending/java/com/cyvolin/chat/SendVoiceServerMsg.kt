package com.cyvolin.chat

import org.json.JSONObject

/**
 * A missing key gives 0; created_at is scaled by 1000, e.g. 7 becomes 7000.
 */
private class SendVoiceServerMsg(private val r: JSONObject) : (Msg) -> Msg {
    override fun invoke(m: Msg) = m.copy(
        id = r.optLong("id"),
        createdAt = r.optLong("created_at") * 1000,
        sendState = 0,
    )
}
