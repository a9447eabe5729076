/*
 * Fetches recent conversations with a blocking OkHttp call and maps each entry of the JSON data
 * array to a Conv.
 */
package com.cyvolin.chat

import org.json.JSONArray
import org.json.JSONObject

/** 最近会话 */
fun recent(): ArrayList<Conv> {
    val res = Api.client.newCall(Api.req("/message/recent").get().build()).execute()
    // An absent body or a missing data array yields an empty list, but a body that is not JSON
    // throws.
    val o = JSONObject(res.body?.string() ?: "{}")
    val arr = o.optJSONArray("data") ?: JSONArray()
    val out = ArrayList<Conv>(arr.length())
    for (i in 0 until arr.length()) {
        val j = arr.getJSONObject(i)
        val nickname = j.optString("peer_nickname")
        val remark = j.optString("peer_remark")
        val username = j.optString("peer_username")
        val mt = j.optInt("msg_type", 1)
        // The title falls back from remark to nickname, then username, then "聊天"; created_at
        // seconds become milliseconds (5 gives 5000), and the integer flags count as true only
        // when they equal 1.
        out += Conv(
            j.optLong("id"),
            j.optLong("peer_id"),
            j.optInt("chat_type", 1),
            remark.ifBlank { nickname }.ifBlank { username }.ifBlank { "聊天" },
            Api.preview(mt, j.optString("content")),
            j.optLong("created_at") * 1000,
            j.optInt("unread"),
            j.optInt("pinned") == 1,
            j.optString("peer_avatar"),
            username,
            j.optInt("peer_online") == 1,
            j.optInt("muted") == 1,
            mt,
        )
    }
    return out
}
