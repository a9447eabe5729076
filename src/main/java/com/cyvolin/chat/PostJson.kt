package com.cyvolin.chat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/** POST JSON [payload] to [path] and parse the JSON response. */
internal suspend fun postJson(path: String, payload: JSONObject): JSONObject = withContext(Dispatchers.IO) {
    val body = payload.toString().toRequestBody(Api.jsonType)
    // Unlike login, this does not resolve the host first; a null body yields an empty object.
    JSONObject(Api.client.newCall(Api.req(path).post(body).build()).execute().body?.string() ?: "{}")
}
