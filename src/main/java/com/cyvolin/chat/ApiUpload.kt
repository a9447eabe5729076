/*
 * Uploads in-memory bytes as the multipart field "file" to /upload and returns the url paired with
 * its message type.
 */
package com.cyvolin.chat

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 通用上传 → (url,msgType) */
fun upload(fileName: String, bytes: ByteArray, mime: String): Pair<String, Int>? {
    val part = MultipartBody.Part.createFormData("file", fileName, bytes.toRequestBody(mime.toMediaType()))
    val body = MultipartBody.Builder().setType(MultipartBody.FORM).addPart(part).build()
    val req = Api.req("/upload").post(body).build()
    val o = JSONObject(Api.client.newCall(req).execute().body?.string() ?: "{}")
    // A non-200 code, missing data or blank url gives null, and msg_type defaults to 2; network
    // and parse exceptions are not caught here.
    if (o.optInt("code") != 200) return null
    val d = o.optJSONObject("data") ?: return null
    val url = d.optString("url"); if (url.isBlank()) return null
    return url to d.optInt("msg_type", 2)
}
