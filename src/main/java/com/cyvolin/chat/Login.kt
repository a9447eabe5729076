/*
 * Signs in on the IO dispatcher by sending the username and password as a JSON body to /auth/login
 * and returning the parsed response.
 */
package com.cyvolin.chat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/** POSTs credentials to `/auth/login` and returns the parsed JSON response. */
internal suspend fun login(username: String, password: String): JSONObject = withContext(Dispatchers.IO) {
    Api.ensureHost()
    val body = JSONObject().put("username", username).put("password", password)
        .toString().toRequestBody(Api.jsonType)
    // An absent body yields an empty JSON object rather than an error.
    val s = Api.client.newCall(Api.req("/auth/login").post(body).build()).execute().body?.string() ?: "{}"
    JSONObject(s)
}
