/*
 * Uploads an image as the multipart field "avatar" to /user/avatar and returns the new avatar url,
 * or null.
 */
package com.cyvolin.chat

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 上传头像 */
fun uploadAvatar(fileName: String, bytes: ByteArray, mime: String): String? = runCatching {
    val part = MultipartBody.Part.createFormData("avatar", fileName, bytes.toRequestBody(mime.toMediaType()))
    val body = MultipartBody.Builder().setType(MultipartBody.FORM).addPart(part).build()
    val req = Api.req("/user/avatar").post(body).build()
    val o = JSONObject(Api.client.newCall(req).execute().body?.string() ?: "{}")
    // The url comes from data.avatar, or from a top-level avatar only when data is absent; a blank
    // result counts as failure.
    if (o.optInt("code") != 200) null
    else (o.optJSONObject("data")?.optString("avatar") ?: o.optString("avatar")).takeIf { it.isNotBlank() }
}.getOrNull()
