package com.cyvolin.chat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/** GET [path] and parse the JSON body. */
internal suspend fun getJson(path: String): JSONObject = withContext(Dispatchers.IO) {
    // A null body becomes an empty object, whatever the HTTP status.
    val s = Api.client.newCall(Api.req(path).get().build()).execute().body?.string() ?: "{}"
    JSONObject(s)
}
