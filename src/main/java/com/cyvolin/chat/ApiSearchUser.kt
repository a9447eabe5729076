/*
 * Searches users by keyword through Api.getJson and maps each result to a UserHit.
 */
package com.cyvolin.chat

import java.net.URLEncoder
import org.json.JSONObject

/** 搜索用户 */
suspend fun searchUser(kw: String): List<UserHit> {
    // URLEncoder turns spaces into + and percent-encodes non-ASCII text.
    val o: JSONObject = Api.getJson("/user/search?kw=" + URLEncoder.encode(kw, "UTF-8"))
    val arr = o.optJSONArray("data") ?: return emptyList()
    val list = ArrayList<UserHit>()
    for (i in 0 until arr.length()) {
        // Entries that are not objects are skipped, and a blank nickname falls back to the
        // username.
        val j = arr.optJSONObject(i) ?: continue
        list += UserHit(
            j.optLong("id"),
            j.optString("nickname").ifBlank { j.optString("username") },
            username = j.optString("username"),
            avatar = j.optString("avatar"),
            signature = j.optString("signature"),
        )
    }
    return list
}
