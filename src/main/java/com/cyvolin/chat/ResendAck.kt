/*
 * On resend success, takes the server's id and created_at (seconds → milliseconds, e.g. 5 → 5000),
 * clearing sendState.
 */
package com.cyvolin.chat

import org.json.JSONObject

internal class ResendAck(private val r: JSONObject) : (Msg) -> Msg {
    override fun invoke(m: Msg) = m.copy(
        id = r.optLong("id"),
        createdAt = r.optLong("created_at") * 1000L,
        sendState = 0,
    )
}
