/*
 * Posts one message as JSON and returns the server's data object when code is 200, otherwise null.
 */
package com.cyvolin.chat

import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** 发送消息 */
fun sendMsg(
    chatType: Int, toId: Long, msgType: Int, content: String,
    caption: String, replyTo: Long, mentions: List<Long>,
): JSONObject? {
    // client_id joins the current milliseconds with a random 1000–9999 suffix, such as n1234_5678,
    // so two sends in the same millisecond usually still differ.
    val payload = JSONObject().put("chat_type", chatType).put("to_id", toId)
        .put("msg_type", msgType).put("content", content)
        .put("caption", caption).put("reply_to", replyTo)
        .put("client_id", "n" + System.currentTimeMillis() + "_" + (1000..9999).random())
    // The mentions key is left out entirely when the list is empty.
    if (mentions.isNotEmpty()) payload.put("mentions", JSONArray(mentions))
    val req = Api.req("/message/send")
        .post(payload.toString().toRequestBody(Api.jsonType)).build()
    val o = JSONObject(Api.client.newCall(req).execute().body?.string() ?: "{}")
    return if (o.optInt("code") == 200) o.optJSONObject("data") else null
}
