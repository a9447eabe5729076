/*
 * Forwards one message to a chat over an acknowledged socket call and reports success as a
 * Boolean.
 */
package com.cyvolin.chat

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

object Fwd {
    suspend fun one(msgId: Long, chatType: Int, peerId: Long): Boolean =
        withTimeoutOrNull(12_000) {
            suspendCancellableCoroutine { c ->
                val d = JSONObject()
                d.put("msg_id", msgId); d.put("chat_type", chatType); d.put("to_id", peerId)
                // Only an ack with code 200 gives true; a null ack, or none within 12 seconds,
                // gives false.
                SocketMgr.emitAck("forward", d) { a ->
                    if (c.isActive) c.resume(a != null && a.optInt("code") == 200)
                }
            }
        } ?: false
}
