/*
 * Fetches one page of chat history on the IO dispatcher, picking the group or direct endpoint by
 * chat type, then turns each entry and any pinned message into Msg values with Api.parseMsg and
 * returns them as a HistoryPage.
 */
package com.cyvolin.chat

import java.util.ArrayList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/** One page of direct or group (chatType == 2) history before [beforeId],
 *  with the `pinned` message when the server sends one. */
internal suspend fun historyPage(chatType: Int, peerId: Long, beforeId: Long, limit: Int): HistoryPage =
    withContext(Dispatchers.IO) {
        // Only chatType 2 uses the group endpoint with group_id; any other value asks for direct
        // history with peer_id.
        val url = if (chatType == 2) "/message/group_history?group_id=$peerId&before_id=$beforeId&limit=$limit"
        else "/message/history?peer_id=$peerId&before_id=$beforeId&limit=$limit"
        val s = Api.client.newCall(Api.req(url).get().build()).execute().body?.string() ?: "{}"
        val json = JSONObject(s)
        val arr = json.optJSONArray("data") ?: JSONArray()
        val list = ArrayList<Msg>(arr.length())
        for (i in 0 until arr.length()) list.add(Api.parseMsg(arr.getJSONObject(i), chatType, "", ""))
        // Pinned stays null when the response has no pinned object.
        val pinned = json.optJSONObject("pinned")?.let { Api.parseMsg(it, chatType, "", "") }
        HistoryPage(list, pinned)
    }
