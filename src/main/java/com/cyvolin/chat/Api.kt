/*
 * A singleton REST client for the chat app that picks a reachable server from a fixed candidate
 * list, sends authenticated JSON and multipart requests to it, and turns the replies into the
 * app's model objects. ensureHost probes every candidate at once and sets HOST. The main client's
 * interceptor moves HOST to the next candidate after an IO failure and retries once. Request URLs
 * are built from HOST at call time through base and req, so any change of HOST applies to later
 * calls. Session state (token, myId, myName, myAvatar) is held in mutable fields and mirrored in
 * the "vline" SharedPreferences: login, save, me and saveMe write it, load restores it and logout
 * wipes it.
 */
package com.cyvolin.chat

import android.content.Context
import android.os.Build
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.PeerConnection

/**
 * HTTP REST API 封装.
 * 网络请求在 IO 线程执行; Compose 调用处用 rememberCoroutineScope 启协程.
 * 鉴权: Authorization: Bearer <token>.
 */
object Api {
    // 多域名: 当前域名不通时按列表依次切换
    // The system property chat.server (e.g. http://127.0.0.1:8080) puts a server on this machine first.
    private val CANDIDATES = listOfNotNull(System.getProperty("chat.server")?.ifBlank { null }) + listOf(
        "https://host1.example",
        "https://host2.example", "https://host3.example", "https://host4.example",
        "https://host5.example", "https://host6.example", "https://host7.example", "https://host8.example"
    )
    /**
     * Set to true once the first election in ensureHost has finished, whether or not any probe
     * succeeded. It is volatile so that the unlocked fast-path check in ensureHost sees a write
     * made on another thread.
     */
    @Volatile private var hostReady = false
    /**
     * Starts as the first candidate, which is the chat.server property when it is set. ensureHost
     * and rotateHost replace it. It is volatile because every request builder reads it without
     * taking hostLock.
     */
    @Volatile var HOST: String = CANDIDATES[0]
        private set

    // 端点选举锁
    private val hostLock = Any()

    // 探测用短超时客户端(3s), 死域名不拖慢选举
    private val probeClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS).readTimeout(3, TimeUnit.SECONDS).build()

    // 请求 IO 失败时切换到下一个候选域名重试一次
    private val rotateInterceptor = Interceptor { chain ->
        try {
            // First attempt, using the request exactly as the caller built it.
            chain.proceed(chain.request())
        } catch (e: IOException) {
            // The current host is captured before rotating so its prefix can be swapped in the
            // URL. For example, with HOST at candidate 2 and a URL of candidate 2 plus "/api/x",
            // the retry goes to candidate 3 plus "/api/x". A URL that does not start with cur,
            // such as an absolute media URL, is retried unchanged.
            val cur = HOST
            // When rotateHost finds no different host, the original IOException is rethrown to the
            // caller.
            val next = rotateHost() ?: throw e
            val req = chain.request()
            val url = req.url.toString()
            val newUrl = if (url.startsWith(cur)) next + url.substring(cur.length) else url
            // The second proceed is not wrapped in a try, so its IOException reaches the caller.
            // Each call therefore gets at most one retry, but the HOST change persists for every
            // later request.
            chain.proceed(req.newBuilder().url(newUrl).build())
        }
    }

    /**
     * The default client for getJson, postJson, sendMsg and downloadTo. Because rotateInterceptor
     * is added as an application interceptor, it wraps the whole call, including connection setup,
     * which can throw IOException.
     */
    internal val client: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(rotateInterceptor)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    internal val jsonType: MediaType = "application/json; charset=utf-8".toMediaType()

    // 大文件上传专用客户端(长超时)
    internal val bigClient: OkHttpClient by lazy {
        // Built on first use and given longer timeouts for large bodies. It has no
        // rotateInterceptor, so a failed upload never changes HOST. The upload methods fall back
        // to a second URL under the same HOST instead.
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Lets callers check whether an election has completed without triggering one.
     */
    fun isHostReady(): Boolean = hostReady

    // 选出最快可用端点: 并发探测各候选 /api/health, 最多等 4s; 优先上次缓存的域名.
    // 加锁: 选举期间其他调用阻塞等待
    fun ensureHost(force: Boolean = false) {
        // Fast path with no lock once an election has run. force skips it to re-elect.
        if (hostReady && !force) return
        synchronized(hostLock) {
            // Double check: a thread that waited on the lock returns here if another thread
            // finished the election in the meantime.
            if (hostReady && !force) return
            // Any failure to get the preferences is swallowed. With p null, the probe order is
            // plain CANDIDATES order and nothing is persisted.
            val p = runCatching { AppCtx.ctx.getSharedPreferences("vline", 0) }.getOrNull()
            val pref = p?.getString("api_host", null)
            val order = ArrayList<String>()
            // The cached host is used only if it is still a candidate. Probing it first just makes
            // its request start earliest, because the winner is whichever host answers first.
            if (!pref.isNullOrBlank() && CANDIDATES.contains(pref)) order.add(pref)
            CANDIDATES.filter { it != pref }.forEach { order.add(it) }
            // A count of one means the first successful probe releases the waiting thread.
            val latch = CountDownLatch(1)
            val winner = AtomicReference<String?>(null)
            order.forEach { h ->
                runCatching {
                    // enqueue runs each probe asynchronously on OkHttp's dispatcher, so all hosts
                    // are probed at once rather than one after another.
                    probeClient.newCall(Request.Builder().url("$h/api/health").build()).enqueue(object : Callback {
                        // Failures are ignored. If every probe fails, the latch is never counted
                        // down and await runs for the full 4 seconds.
                        override fun onFailure(call: Call, e: IOException) {}
                        override fun onResponse(call: Call, response: Response) {
                            // Any status from 200 to 499 means a server answered, so a 404 on
                            // /api/health still counts as reachable. A 5xx does not.
                            val ok = response.code in 200..499
                            runCatching { response.close() }
                            if (ok) {
                                // compareAndSet keeps only the first responder. A later success
                                // counts down a latch that is already at zero, which has no
                                // effect.
                                winner.compareAndSet(null, h)
                                latch.countDown()
                            }
                        }
                    })
                }
            }
            // Waits at most 4 seconds. An InterruptedException is swallowed and the election goes
            // on with whatever winner exists.
            runCatching { latch.await(4, TimeUnit.SECONDS) }
            val picked = winner.get()
            // With no winner, HOST keeps its previous value (the first candidate or an earlier
            // pick).
            if (picked != null) HOST = picked
            hostReady = true  // 无论是否命中都完成选举, 业务请求不卡死
            // Persists the resulting HOST, including the case where it was left unchanged, so the
            // next election probes it first.
            runCatching { p?.edit()?.putString("api_host", HOST)?.apply() }
        }
    }

    /**
     * Advances HOST cyclically and persists it. With 8 candidates, index 7 gives (7 + 1) % 8 = 0
     * and wraps to the first. A HOST not in the list (index -1) restarts at the first. The method
     * returns null when the computed next host equals the current one.
     */
    private fun rotateHost(): String? {
        val cur = HOST
        val i = CANDIDATES.indexOf(cur)
        val next = if (i >= 0) CANDIDATES[(i + 1) % CANDIDATES.size] else CANDIDATES[0]
        if (next == cur) return null
        HOST = next
        runCatching { AppCtx.ctx.getSharedPreferences("vline", 0).edit().putString("api_host", next).apply() }
        return next
    }
    /**
     * A getter, so it is recomputed from the current HOST on every access.
     */
    private val base get() = "$HOST/api"

    /**
     * Resolves server-relative paths against the current HOST. For example, "/f/a.png" and
     * "f/a.png" both become HOST + "/f/a.png", a full http(s) URL passes through unchanged, and a
     * blank input gives "".
     */
    fun abs(url: String): String = when {
        url.isBlank() -> ""
        url.startsWith("http://") || url.startsWith("https://") -> url
        url.startsWith("/") -> HOST + url
        else -> "$HOST/$url"
    }

    /**
     * Any exception, an error status or a missing body returns false.
     */
    suspend fun downloadTo(url: String, dest: File): Boolean = withContext(Dispatchers.IO) {
        // Uses client, so an IO failure can rotate HOST and retry if url starts with the current
        // HOST.
        try {
            val b = client.newCall(Request.Builder().url(url).build()).execute()
            // An error page (404, 500, ...) is no download.
            if (!b.isSuccessful) { b.close(); return@withContext false }
            // use closes both streams. The result is true only after the whole body is copied into
            // dest, overwriting it; a null body gives false.
            b.body?.byteStream()?.use { i -> dest.outputStream().use { o -> i.copyTo(o) }; true } ?: false
        } catch (_: Exception) { false }
    }

    /**
     * While this is null, req sends no Authorization header.
     */
    var token: String? = null
    /**
     * 0 means no known user. parseMsg and searchMessages compare from_id with this value to set
     * fromMe.
     */
    var myId: Long = 0
    var myName: String = ""
    var myAvatar: String = ""

    /**
     * Builds base + path, for example "/group/list" becomes HOST + "/api/group/list", and attaches
     * the bearer token. The upload methods call req("") only to get the header, then replace the
     * URL.
     */
    internal fun req(path: String): Request.Builder {
        val b = Request.Builder().url(base + path)
        token?.let { b.header("Authorization", "Bearer $it") }
        return b
    }

    // 登录: 成功保存 token 并返回 data, 失败返回 _code/_msg
    suspend fun login(username: String, password: String): JSONObject = withContext(Dispatchers.IO) {
        // A separate client without rotateInterceptor, so a failed login never changes HOST.
        // Network exceptions from execute propagate to the caller.
        val cli = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()
        val body = JSONObject().put("username", username).put("password", password).toString()
        val r = cli.newCall(
            Request.Builder().url("$base/auth/login")
                .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
        ).execute()
        // The body is read in full before parsing, so the raw text is still available for the
        // fallback in the catch.
        val text = r.body?.string().orEmpty()
        try {
            val j = JSONObject(text)
            val data = j.optJSONObject("data")
            // Success needs both a JSON code of 200 and a data object. Anything else is reported
            // as a failure object.
            if ((j.optInt("code") == 200) && data != null) {
                val tk = data.optString("token")
                val uid = data.optLong("id")
                // save updates token and myId in memory and in preferences before data is
                // returned, so later req calls are authenticated.
                save(AppCtx.ctx, tk, uid)
                data
            } else {
                // A failure result carries _code and _msg taken from the server's JSON, instead of
                // the data fields.
                JSONObject().put("_code", j.optInt("code")).put("_msg", j.optString("message"))
            }
        } catch (_: Exception) {
            // A body that is not JSON gives the HTTP status and the first 80 characters of the
            // text, for example an HTML error page.
            JSONObject().put("_code", r.code).put("_msg", text.take(80))
        }
    }

    // 最近会话
    suspend fun recent(): List<Conv> = withContext(Dispatchers.IO) { com.cyvolin.chat.recent() }

    // 好友列表
    suspend fun friends(): List<Friend> = com.cyvolin.chat.friends()

    // 解析单条消息 JSONObject -> Msg (reply 预览, 发送者昵称/头像回退, fromMe)
    internal fun parseMsg(m: JSONObject, chatType: Int, fallbackName: String, fallbackAvatar: String): Msg {
        // A nested object describing the replied-to message. It supplies the reply nickname and a
        // preview made by preview.
        val r = m.optJSONObject("reply")
        // created_at is in seconds and is multiplied to milliseconds, for example 12 becomes
        // 12000. msg_type defaults to 1, and the message's own chat_type overrides the parameter.
        // caption is checked with isNull because optString on a JSON null returns the text "null".
        return Msg(
            m.optLong("id"), m.optLong("from_id"), m.optInt("msg_type", 1),
            m.optString("content"), m.optLong("created_at") * 1000,
            m.optLong("from_id") == myId, m.optInt("chat_type", chatType),
            if (m.isNull("caption")) "" else m.optString("caption"),
            m.optLong("read_at"), m.optBoolean("sys", false),
            m.optLong("reply_to"),
            r?.optString("nickname") ?: "",
            if (r != null) preview(r.optInt("msg_type", 1), r.optString("content")) else "",
            m.optString("nickname").ifBlank { fallbackName },
            m.optString("avatar").ifBlank { fallbackAvatar }
        )
    }

    // 历史消息分页: 任意响应形态都安全解析, 网络失败返回 degraded
    suspend fun historyPage(chatType: Int, peerId: Long, beforeId: Long = 0, limit: Int = 50): HistoryPage = withContext(Dispatchers.IO) {
        // before_id <= 0 时不分页, 取最新一页
        val beforeQ = if (beforeId > 0) "&before_id=$beforeId" else ""
        // runCatching covers both network failures and a body that is not JSON. Either one yields
        // a degraded page instead of an exception.
        val res = runCatching { getJson("/message/history?chat_type=$chatType&peer_id=$peerId&limit=$limit$beforeQ") }
        // The message list is empty and degraded is true, so the caller can tell a failure apart
        // from an empty history.
        val r = res.getOrNull() ?: return@withContext HistoryPage(emptyList(), degraded = true, error = "网络异常")
        // data 可能为数组, 也可能为 {list:[]}
        val arr = when (val dataNode = r.opt("data")) {
            is JSONArray -> dataNode
            is JSONObject -> dataNode.optJSONArray("list") ?: JSONArray()
            else -> JSONArray()
        }
        // Entries that are not JSON objects are dropped rather than failing the whole page.
        val list = (0 until arr.length()).mapNotNull { i ->
            val m = arr.optJSONObject(i) ?: return@mapNotNull null
            // Empty fallbacks mean nickname and avatar come only from the server's fields.
            parseMsg(m, chatType, "", "")
        }
        // pinned is optional, so a missing or non-object pinned value gives null.
        HistoryPage(list, r.optJSONObject("pinned")?.let { parseMsg(it, chatType, "", "") })
    }

    // 解析 socket 推送的消息
    fun fromSocket(m: JSONObject, chatType: Int): Msg = parseMsg(m, chatType, "", "")

    // 私聊历史消息列表: 委托 historyPage
    suspend fun history(peerId: Long, beforeId: Long = 0, limit: Int = 200): List<Msg> = historyPage(1, peerId, beforeId, limit).msgs

    // 发送消息: 成功返回消息 JSON, 失败返回 null
    suspend fun sendMsg(chatType: Int, toId: Long, msgType: Int, content: String, caption: String = "", replyTo: Long = 0, mentions: List<Long> = emptyList()): JSONObject? = withContext(Dispatchers.IO) {
        // Any exception, whether network, non-JSON body or JSON error, makes the result null.
        runCatching {
            // The caption goes into both payload and caption. temp_id is the current time in
            // milliseconds.
            val body = JSONObject().put("chat_type", chatType).put("to_id", toId).put("msg_type", msgType)
                .put("content", content).put("payload", caption).put("caption", caption).put("temp_id", System.currentTimeMillis())
            if (replyTo > 0) body.put("reply_to", replyTo)
            // Mentions are sent only when the list is non-empty, as a JSON array of user ids.
            if (mentions.isNotEmpty()) body.put("mentions", JSONArray(mentions))
            client.newCall(req("/message/send").post(body.toString().toRequestBody(jsonType)).build()).execute().use { r ->
                val j = JSONObject(r.body?.string().orEmpty())
                // A code of 200 without a data object still counts as success and returns an empty
                // object rather than null.
                if (j.optInt("code") == 200) j.optJSONObject("data") ?: JSONObject() else null
            }
        }.getOrElse { null }
    }

    // 发送文字消息
    suspend fun send(peerId: Long, text: String): Boolean = sendMsg(1, peerId, 1, text) != null

    // 上传文件(字节形式)
    suspend fun upload(bytes: ByteArray, fileName: String, mime: String): Pair<String, Int> = withContext(Dispatchers.IO) {
        // The multipart body is built once and reused for both attempts.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", fileName, bytes.toRequestBody(mime.toMediaTypeOrNull()))
            .build()
        // 上传走 bigClient, 依次尝试候选地址
        val candidates = listOf("$base/upload", "$HOST/vue/upload")
        // Records why the latest attempt failed, for the final exception message.
        var lastEx: Exception? = null
        for (url in candidates) {
            try {
                // req("") supplies the Authorization header. The URL is then replaced with the
                // candidate's.
                val r = bigClient.newCall(req("").url(url).post(body).build()).execute()
                val txt = r.body?.string().orEmpty()
                // A blank reply or one starting with "<" (an HTML page) is treated as bad_json,
                // and the next URL is tried.
                if (txt.isBlank() || txt.trimStart().startsWith("<")) { lastEx = Exception("bad_json"); continue }
                val j = try { JSONObject(txt) } catch (_: Exception) { lastEx = Exception("bad_json"); continue }
                // A JSON reply whose code is not 200 also moves on to the next URL.
                if (j.optInt("code") == 200) {
                    // The server may nest the result under data or return it at the top level, so
                    // both shapes are accepted.
                    val data = j.optJSONObject("data") ?: j
                    val path = data.optString("url").ifBlank { data.optString("path") }
                    // Returns an absolute URL made from url, or from path when url is blank, plus
                    // msg_type, which defaults to 2.
                    return@withContext abs(path) to data.optInt("msg_type", 2)
                }
            } catch (e: Exception) { lastEx = e }
        }
        // Reached only after both URLs have failed. The message carries the last recorded cause.
        throw Exception("上传失败: ${lastEx?.message ?: "unknown"}")
    }

    /**
     * Works the same way as upload, but the body reads from the file instead of holding the bytes
     * in memory.
     */
    suspend fun uploadFile(file: File, mime: String): Pair<String, Int> = withContext(Dispatchers.IO) {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", file.name, file.asRequestBody(mime.toMediaTypeOrNull()))
            .build()
        // 上传走 bigClient, 依次尝试候选地址
        val candidates = listOf("$base/upload", "$HOST/vue/upload")
        var lastEx: Exception? = null
        for (url in candidates) {
            try {
                val r = bigClient.newCall(req("").url(url).post(body).build()).execute()
                val txt = r.body?.string().orEmpty()
                if (txt.isBlank() || txt.trimStart().startsWith("<")) { lastEx = Exception("bad_json"); continue }
                val j = try { JSONObject(txt) } catch (_: Exception) { lastEx = Exception("bad_json"); continue }
                if (j.optInt("code") == 200) {
                    val data = j.optJSONObject("data") ?: j
                    val path = data.optString("url").ifBlank { data.optString("path") }
                    return@withContext abs(path) to data.optInt("msg_type", 2)
                }
            } catch (e: Exception) { lastEx = e }
        }
        throw Exception("上传失败: ${lastEx?.message ?: "unknown"}")
    }

    // 资料/安全
    suspend fun updateProfile(nickname: String? = null, signature: String? = null): Pair<Boolean, String> {
        // Only non-null arguments are sent, so passing null leaves that field out of the request.
        val b = JSONObject()
        if (nickname != null) b.put("nickname", nickname)
        if (signature != null) b.put("signature", signature)
        // postJson throws on a network failure or a body that is not JSON. This method does not
        // catch it.
        val r = postJson("/user/update", b)
        return (r.optInt("code") == 200) to r.optString("message")
    }
    suspend fun changePassword(old: String, newPwd: String): Pair<Boolean, String> {
        // Returns a success flag together with the server's message. Exceptions from postJson
        // reach the caller.
        val b = JSONObject().put("old", old).put("new", newPwd)
        val r = postJson("/user/password", b)
        return (r.optInt("code") == 200) to r.optString("message")
    }
    // 上传头像 multipart/form-data field=file -> 返回 url (随 updateProfile 落库)
    suspend fun uploadAvatar(bytes: ByteArray, fileName: String, mime: String): String = withContext(Dispatchers.IO) {
        // Follows the same two-URL upload path as upload but returns only the absolute URL. Saving
        // it to the profile is left to the caller.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", fileName, bytes.toRequestBody(mime.toMediaTypeOrNull()))
            .build()
        val candidates = listOf("$base/upload", "$HOST/vue/upload")
        var lastEx: Exception? = null
        for (url in candidates) {
            try {
                val r = bigClient.newCall(req("").url(url).post(body).build()).execute()
                val txt = r.body?.string().orEmpty()
                if (txt.isBlank() || txt.trimStart().startsWith("<")) { lastEx = Exception("bad_json"); continue }
                val j = try { JSONObject(txt) } catch (_: Exception) { lastEx = Exception("bad_json"); continue }
                if (j.optInt("code") == 200) {
                    val data = j.optJSONObject("data") ?: j
                    return@withContext abs(data.optString("url").ifBlank { data.optString("path") })
                }
            } catch (e: Exception) { lastEx = e }
        }
        throw Exception("上传失败: ${lastEx?.message ?: "unknown"}")
    }
    // 会话内搜索(服务端 /message/search, 关键词 URL 编码)
    suspend fun searchMessages(chatType: Int, peerId: Long, kw: String): List<Msg> {
        // Only the keyword is URL-encoded. The other query values are numbers.
        val r = getJson("/message/search?chat_type=$chatType&peer_id=$peerId&kw=${URLEncoder.encode(kw, "UTF-8")}")
        // A data value that is not an array gives an empty result.
        val arr = r.optJSONArray("data") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val m = arr.optJSONObject(i) ?: return@mapNotNull null
            // Uses fewer constructor arguments than parseMsg, so the remaining Msg fields take
            // their declared defaults. msg_type defaults to 0 here.
            Msg(
                m.optLong("id"), m.optLong("from_id"),
                m.optInt("msg_type"), m.optString("content"),
                m.optLong("created_at") * 1000, m.optLong("from_id") == myId,
                chatType, m.optString("caption")
            )
        }
    }
    // 我的红包记录, 失败返回 null
    suspend fun rpMine(role: String, page: Int = 1, size: Int = 30): JSONObject? {
        // Any exception, including a non-JSON body, becomes null.
        return runCatching { getJson("/redpacket/mine?role=$role&page=$page&size=$size") }.getOrNull()
    }
    /**
     * Turns a message type into list-preview text. Types 1 and any unmapped type show the raw
     * content.
     */
    fun preview(msgType: Int, content: String): String = when (msgType) {
        1 -> content; 2 -> "[图片]"; 4 -> "[视频]"; 3 -> "[名片]"; 5 -> "[文件]"; 7 -> "[语音]"; 6 -> "[红包]"; 9 -> "[通话]"; else -> content
    }
    // 设置离开/回来状态, 失败忽略
    suspend fun setAway(away: Boolean) {
        // away chooses between the two endpoints. Errors are swallowed by runCatching.
        val src = if (away) "/user/away" else "/user/back"
        runCatching { postJson(src, JSONObject()) }
    }
    // 通用 GET/POST JSON
    internal suspend fun getJson(path: String): JSONObject = withContext(Dispatchers.IO) {
        // Throws on a network failure. An empty body becomes "", and JSONObject("") throws a
        // JSONException.
        val r = client.newCall(req(path).get().build()).execute()
        JSONObject(r.body?.string().orEmpty())
    }
    /**
     * Has the same failure behavior as getJson, but sends body as a POST.
     */
    private suspend fun postJson(path: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val r = client.newCall(
            req(path).post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())).build()
        ).execute()
        JSONObject(r.body?.string().orEmpty())
    }

    // ───────── 群聊 ─────────
    suspend fun groups(): List<Group> {
        // A missing data array gives an empty list. getJSONObject throws if an entry is not an
        // object.
        val arr = getJson("/group/list").optJSONArray("data") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // A blank name falls back to "群聊".
            Group(o.optLong("id"), o.optString("name").ifBlank { "群聊" }, o.optString("avatar"), o.optString("announcement"), o.optInt("member_count"), o.optInt("role"))
        }
    }
    suspend fun members(gid: Long): List<Member> {
        // Same list handling as groups: a missing array gives an empty list.
        val arr = getJson("/group/members?id=$gid").optJSONArray("data") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // The display name falls back from group_nickname to nickname to username, then to
            // "成员". The member is online only when online is exactly 1.
            Member(o.optLong("id"), o.optString("group_nickname").ifBlank { o.optString("nickname") }.ifBlank { o.optString("username") }.ifBlank { "成员" }, o.optString("avatar"), o.optInt("role"), o.optInt("online") == 1)
        }
    }
    suspend fun requests(): List<FriendReq> {
        val arr = getJson("/friend/requests").optJSONArray("data") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // A blank nickname falls back to username. created_at is converted from seconds to
            // milliseconds.
            FriendReq(o.optLong("id"), o.optLong("from_uid"), o.optString("nickname").ifBlank { o.optString("username") }, o.optString("avatar"), o.optString("message"), o.optLong("created_at") * 1000, o.optInt("status"))
        }
    }
    suspend fun respond(reqId: Long, accept: Boolean): Pair<Boolean, String> {
        // Returns whether the server reported code 200, along with its message.
        val r = postJson("/friend/respond", JSONObject().put("request_id", reqId).put("accept", accept))
        return (r.optInt("code") == 200) to r.optString("message")
    }
    suspend fun convSet(chatType: Int, peerId: Long, pinned: Boolean? = null, muted: Boolean? = null): Boolean {
        val b = JSONObject().put("peer_id", peerId).put("chat_type", chatType)
        // Booleans are sent as 1 or 0. A null flag is left out so it stays as it is on the server.
        if (pinned != null) b.put("pinned", if (pinned) 1 else 0)
        if (muted != null) b.put("muted", if (muted) 1 else 0)
        return postJson("/conv/set", b).optInt("code") == 200
    }
    /**
     * markRead, clearConv and hideConv each post the peer and chat type and return true only for a
     * server code of 200.
     */
    suspend fun markRead(chatType: Int, peerId: Long): Boolean = postJson("/message/read", JSONObject().put("peer_id", peerId).put("chat_type", chatType)).optInt("code") == 200
    suspend fun clearConv(chatType: Int, peerId: Long): Boolean = postJson("/conv/clear", JSONObject().put("peer_id", peerId).put("chat_type", chatType)).optInt("code") == 200
    suspend fun hideConv(chatType: Int, peerId: Long): Boolean = postJson("/conv/hide", JSONObject().put("peer_id", peerId).put("chat_type", chatType)).optInt("code") == 200
    suspend fun leaveGroup(gid: Long): Pair<Boolean, String> {
        // Returns the success flag and the server's message.
        val r = postJson("/group/leave", JSONObject().put("group_id", gid))
        return (r.optInt("code") == 200) to r.optString("message")
    }

    // ───────── 群管理 ─────────
    suspend fun groupCreate(name: String): Pair<Long, String> {
        val r = postJson("/group/create", JSONObject().put("name", name))
        // On failure the id is 0, and the message defaults to "创建失败" when the server gives none.
        if (r.optInt("code") != 200) return 0L to r.optString("message", "创建失败")
        val d = r.optJSONObject("data")
        // On success the message is empty. The id is 0 if data is missing.
        return (d?.optLong("id") ?: 0L) to ""
    }
    suspend fun groupInfo(gid: Long): GroupInfo? {
        // A missing data object returns null. Network and parse errors still throw from getJson.
        val d = getJson("/group/info?id=$gid").optJSONObject("data") ?: return null
        val s = d.optJSONObject("settings")
        val map = HashMap<String, Int>()
        // Copies every settings key into the map as an Int. optInt gives 0 for values that are not
        // numbers.
        s?.let { js -> val keys = js.keys(); while (keys.hasNext()) { val k = keys.next(); map[k] = js.optInt(k) } }
        // Management is allowed when the server says can_manage or when my_role is 1 or higher.
        return GroupInfo(d.optLong("id"), d.optString("name").ifBlank { "群聊" }, d.optString("avatar"), d.optString("announcement"), d.optInt("member_count"), d.optInt("my_role"), d.optLong("owner_id"), d.optBoolean("can_manage") || d.optInt("my_role") >= 1, map)
    }
    suspend fun groupUpdate(gid: Long, name: String? = null, ann: String? = null): Pair<Boolean, String> {
        // Only non-null name and ann are sent.
        val b = JSONObject().put("group_id", gid)
        if (name != null) b.put("name", name)
        if (ann != null) b.put("announcement", ann)
        val r = postJson("/group/update", b)
        return (r.optInt("code") == 200) to r.optString("message")
    }
    suspend fun groupInvite(gid: Long, uid: Long): Pair<Boolean, String> {
        // Returns the success flag and the server's message.
        val r = postJson("/group/invite", JSONObject().put("group_id", gid).put("user_id", uid))
        return (r.optInt("code") == 200) to r.optString("message")
    }
    suspend fun groupKick(gid: Long, uid: Long): Pair<Boolean, String> {
        val r = postJson("/group/kick", JSONObject().put("group_id", gid).put("user_id", uid))
        return (r.optInt("code") == 200) to r.optString("message")
    }
    suspend fun groupAdmin(gid: Long, uid: Long, admin: Boolean): Pair<Boolean, String> {
        // is_admin is sent as a JSON boolean.
        val r = postJson("/group/set_admin", JSONObject().put("group_id", gid).put("user_id", uid).put("is_admin", admin))
        return (r.optInt("code") == 200) to r.optString("message")
    }
    suspend fun groupDisband(gid: Long): Pair<Boolean, String> {
        val r = postJson("/group/disband", JSONObject().put("group_id", gid))
        return (r.optInt("code") == 200) to r.optString("message")
    }
    suspend fun groupSetting(gid: Long, key: String, value: Boolean): Pair<Boolean, String> {
        // key is used as-is as the field name, and value is sent as 1 or 0.
        val r = postJson("/group/settings", JSONObject().put("group_id", gid).put(key, if (value) 1 else 0))
        return (r.optInt("code") == 200) to r.optString("message")
    }

    suspend fun me(): Me? {
        // Returns null when data is absent. The name falls back to username when nickname is
        // blank.
        val d = getJson("/user/profile").optJSONObject("data") ?: return null
        return Me(
            id = d.optLong("id"),
            name = d.optString("nickname").ifBlank { d.optString("username") },
            username = d.optString("username"),
            avatar = d.optString("avatar"),
            signature = d.optString("signature")
        ).also { me ->
            if (me.id > 0) myId = me.id
            // Name and avatar are always overwritten. myId changes only for a positive id, so a
            // reply without an id keeps the current one.
            myName = me.name
            myAvatar = me.avatar
            runCatching {
                // Persisted under the keys that load reads back.
                AppCtx.ctx.getSharedPreferences("vline", 0).edit().putString("nick", me.name).putString("avatar", me.avatar).apply()
            }
        }
    }
    // 本地保存昵称/头像（同 me()）
    fun saveMe(me: Me?) {
        // A null argument is ignored. myId is never touched here.
        me ?: return
        myName = me.name
        myAvatar = me.avatar
        runCatching { AppCtx.ctx.getSharedPreferences("vline", 0).edit().putString("nick", me.name).putString("avatar", me.avatar).apply() }
    }

    /**
     * Returns the data object, or null when it is absent. lotterySpin returns the whole reply.
     */
    suspend fun lotteryInfo(): JSONObject? = getJson("/lottery/info").optJSONObject("data")
    suspend fun lotterySpin(): JSONObject = postJson("/lottery/spin", JSONObject())
    suspend fun setRemark(fid: Long, remark: String): Pair<Boolean, String> {
        // Returns the success flag and the server's message.
        val r = postJson("/friend/remark", JSONObject().put("friend_id", fid).put("remark", remark))
        return (r.optInt("code") == 200) to r.optString("message")
    }

    /**
     * getJson switches to Dispatchers.IO itself as well. A missing array gives an empty list.
     */
    suspend fun searchUser(kw: String): List<UserHit> = withContext(Dispatchers.IO) {
        val arr = getJson("/user/search?keyword=${URLEncoder.encode(kw, "UTF-8")}").optJSONArray("data") ?: JSONArray()
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            UserHit(o.optLong("id"), o.optString("nickname").ifBlank { o.optString("username") }, o.optString("avatar"))
        }
    }

    /**
     * The default greeting is used when the caller gives no message.
     */
    suspend fun addFriend(toId: Long, message: String = "你好，加个好友"): Pair<Boolean, String> {
        val r = postJson("/friend/request", JSONObject().put("to_id", toId).put("message", message))
        // A blank server message becomes "已发送" whether or not the request succeeded.
        return (r.optInt("code") == 200) to r.optString("message").ifBlank { "已发送" }
    }

    /**
     * Returns the whole reply object, not just data.
     */
    suspend fun checkinStatus(): JSONObject = getJson("/checkin/status")
    suspend fun checkinDo(): JSONObject = postJson("/checkin/do", JSONObject())
    // 注册 -> /auth/register
    suspend fun register(username: String, password: String, invite: String): JSONObject {
        // Returns the raw reply. Exceptions from postJson are not caught.
        return postJson("/auth/register", JSONObject().put("username", username).put("password", password).put("invite", invite))
    }

    // 钱包 -> /wallet
    suspend fun wallet(): JSONObject = getJson("/wallet")
    // 通话 ICE 配置 -> /call/ice
    suspend fun ice(): JSONObject = getJson("/call/ice")
    // ICE 服务器列表（由 IceLoader.kt 的 iceServersOf 解析），无可用条目时退回公共 STUN
    suspend fun iceServers(): List<PeerConnection.IceServer>? = iceServersOf(ice())
    // 极光推送绑定/诊断/解绑 -> /push/jpush-*, 失败返回 false
    suspend fun bindJpush(device: String = Build.MODEL): Boolean = runCatching { postJson("/push/jpush-bind", JSONObject().put("device", device)).optInt("code") == 200 }.getOrDefault(false)
    /**
     * Any exception gives false, the same as bindJpush and unbindJpush.
     */
    suspend fun pushDiag(log: String, regid: String, sdk: String): Boolean = runCatching { postJson("/push/jpush-diag", JSONObject().put("log", log).put("regid", regid).put("sdk", sdk)).optInt("code") == 200 }.getOrDefault(false)
    suspend fun unbindJpush(): Boolean = runCatching { postJson("/push/jpush-unbind", JSONObject()).optInt("code") == 200 }.getOrDefault(false)
    // 钱包流水
    suspend fun walletLogs(page: Int = 1, size: Int = 30): JSONObject = getJson("/wallet/logs?page=$page&size=$size")
    // 发红包
    suspend fun redSend(chatType: Int, toId: Long, amount: Double, count: Int, type: Int, blessing: String, payPwd: String): JSONObject {
        // The pay password travels in the request body alongside the red packet parameters.
        val b = JSONObject().put("chat_type", chatType).put("to_id", toId).put("amount", amount).put("count", count).put("type", type).put("blessing", blessing).put("pay_pwd", payPwd)
        return postJson("/redpacket/send", b)
    }
    // 抢红包
    suspend fun redGrab(pid: Long): JSONObject = postJson("/redpacket/grab", JSONObject().put("pid", pid))

    // 登录态持久化(SharedPreferences "vline")
    fun load(ctx: Context) {
        // Restores all four session fields. Missing keys give a null token, an id of 0 and empty
        // strings.
        val sp = ctx.getSharedPreferences("vline", 0)
        token = sp.getString("token", null)
        myId = sp.getLong("uid", 0)
        myName = sp.getString("nick", "") ?: ""
        myAvatar = sp.getString("avatar", "") ?: ""
    }

    fun save(ctx: Context, tk: String, uid: Long) {
        // Updates the in-memory session before writing, so requests made right after use the new
        // token.
        token = tk; myId = uid
        ctx.getSharedPreferences("vline", 0).edit().putString("token", tk).putLong("uid", uid).apply()
    }

    /**
     * clear() removes every key in "vline", including api_host, so the next ensureHost has no
     * preferred host.
     */
    fun logout(ctx: Context) { token = null; myId = 0; ctx.getSharedPreferences("vline", 0).edit().clear().apply() }
}
