/*
 * Loads friends via a GET to /friend/list on the IO dispatcher and maps each element of the JSON
 * data array to a Friend, in the order received.
 */
package com.cyvolin.chat

import java.util.ArrayList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/** Fetches and maps the friend list from `/friend/list`. */
internal suspend fun friends(): ArrayList<Friend> = withContext(Dispatchers.IO) {
    val resp = Api.client.newCall(Api.req("/friend/list").get().build()).execute()
    // A missing body is read as an empty object, which gives an empty list.
    val s = resp.body?.string() ?: "{}"
    val arr = JSONObject(s).optJSONArray("data") ?: JSONArray()
    ArrayList<Friend>(arr.length()).also { list ->
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val nick = o.optString("nickname"); val user = o.optString("username")
            // The display name falls back from remark to nickname to username, so a blank remark
            // with nickname Ann gives Ann; online is true only for the value 1.
            list.add(
                Friend(
                    o.optLong("id"),
                    o.optString("remark").ifBlank { nick }.ifBlank { user },
                    nick,
                    user,
                    o.optString("avatar"),
                    o.optInt("online") == 1,
                    o.optString("py"),
                    o.optString("initial")
                )
            )
        }
    }
}
