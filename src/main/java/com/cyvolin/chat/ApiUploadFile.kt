/*
 * Streams a file to /upload through Api.bigClient and returns the url and message type, or null on
 * any failure.
 */
package com.cyvolin.chat

import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

/** 上传文件（使用 bigClient） */
fun uploadFile(mime: String, file: File): Pair<String, Int>? = runCatching {
    // asRequestBody reads the file while sending, whereas upload holds all bytes in memory.
    val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addPart(MultipartBody.Part.createFormData("file", file.name, file.asRequestBody(mime.toMediaType())))
        .build()
    val req = Api.req("/upload").post(body).build()
    val o = JSONObject(Api.bigClient.newCall(req).execute().body?.string() ?: "{}")
    // Here msg_type defaults to 4, and a blank url gives null.
    if (o.optInt("code") == 200) o.optJSONObject("data")
        ?.let { d -> val u = d.optString("url"); if (u.isNotBlank()) u to d.optInt("msg_type", 4) else null }
    else null
}.getOrNull()
