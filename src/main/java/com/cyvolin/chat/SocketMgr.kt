/*
 * Holds one Socket.IO connection for the signed-in token and turns each server event into a hot
 * flow that screens collect. connect builds the socket with the token from Api and registers
 * handlers that push the first JSONObject argument of each event into its flow. disconnect removes
 * those handlers, drops the socket and clears the bound token, connection state and replayed kick.
 * The outgoing helpers use whatever socket is current: with none they do nothing, or report
 * failure through their callback. connect and disconnect are synchronized on the object, while the
 * emit helpers read socket without that lock.
 */
package com.cyvolin.chat

import androidx.compose.runtime.mutableStateOf
import io.socket.client.IO
import io.socket.client.Socket
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * 单例 Socket.IO 连接管理。
 */
object SocketMgr {
    /**
     * Null before the first connect and after disconnect, and every outgoing helper reads it.
     */
    private var socket: Socket? = null
    /**
     * The token the current socket was built with; connect compares it with Api.token to choose
     * between skipping, reconnecting and rebuilding.
     */
    private var boundToken: String? = null

    /** 当前打开的聊天对象及会话类型。 */
    @Volatile var chatPeer: Long = 0
    /**
     * Volatile so that a write from one thread is visible to reads on any other.
     */
    @Volatile var chatType: Int = 0

    // 总未读数，由 setUnread 修改
    private val unreadTotalState = mutableStateOf(0)
    /**
     * Backed by Compose state, so a composable that reads this recomposes when setUnread changes
     * it.
     */
    val unreadTotal: Int get() = unreadTotalState.value

    fun setUnread(n: Int) {
        // Negative counts are clamped, so setUnread(-3) stores 0 and setUnread(5) stores 5.
        unreadTotalState.value = if (n > 0) n else 0
    }

    /**
     * Handlers only call tryEmit and never suspend. With no collector the event is dropped, and
     * once a lagging collector fills the buffer (128 here) further events are lost.
     */
    private val _messages    = MutableSharedFlow<JSONObject>(extraBufferCapacity = 128)
    private val _reads       = MutableSharedFlow<JSONObject>(extraBufferCapacity = 32)
    private val _recalls     = MutableSharedFlow<JSONObject>(extraBufferCapacity = 32)
    private val _pinneds     = MutableSharedFlow<JSONObject>(extraBufferCapacity = 16)
    private val _typing      = MutableSharedFlow<JSONObject>(extraBufferCapacity = 32)
    /**
     * A StateFlow keeps its latest value, so a late collector still sees the current connection
     * state.
     */
    private val _connected   = MutableStateFlow(false)
    // The last kick is replayed to the conversation list when it is shown later; disconnect drops it.
    private val _kicked      = MutableSharedFlow<String>(replay = 1, extraBufferCapacity = 4)
    // ── 视频/语音 通话信令 ──
    private val _callIncoming = MutableSharedFlow<JSONObject>(extraBufferCapacity = 8)
    private val _callAccepted = MutableSharedFlow<JSONObject>(extraBufferCapacity = 8)
    private val _callEnd      = MutableSharedFlow<JSONObject>(extraBufferCapacity = 8)
    private val _callOffer    = MutableSharedFlow<JSONObject>(extraBufferCapacity = 16)
    private val _callAnswer   = MutableSharedFlow<JSONObject>(extraBufferCapacity = 8)
    private val _callIce      = MutableSharedFlow<JSONObject>(extraBufferCapacity = 64)
    private val _callMissed   = MutableSharedFlow<JSONObject>(extraBufferCapacity = 4)

    val messages:    SharedFlow<JSONObject> = _messages.asSharedFlow()
    val reads:       SharedFlow<JSONObject> = _reads.asSharedFlow()
    val recalls:     SharedFlow<JSONObject> = _recalls.asSharedFlow()
    val pinneds:     SharedFlow<JSONObject> = _pinneds.asSharedFlow()
    val typing:      SharedFlow<JSONObject> = _typing.asSharedFlow()
    val connected:   StateFlow<Boolean>     = _connected.asStateFlow()
    val kicked:      SharedFlow<String>     = _kicked.asSharedFlow()
    val callIncoming: SharedFlow<JSONObject> = _callIncoming.asSharedFlow()
    val callAccepted: SharedFlow<JSONObject> = _callAccepted.asSharedFlow()
    val callEnd:      SharedFlow<JSONObject> = _callEnd.asSharedFlow()
    val callOffer:    SharedFlow<JSONObject> = _callOffer.asSharedFlow()
    val callAnswer:   SharedFlow<JSONObject> = _callAnswer.asSharedFlow()
    val callIce:      SharedFlow<JSONObject> = _callIce.asSharedFlow()
    val callMissed:   SharedFlow<JSONObject> = _callMissed.asSharedFlow()

    @Synchronized
    fun connect() {
        // Without a token there is nothing to authenticate with, so connect does nothing.
        val tok = Api.token ?: return
        // 还没 host，后台线程拉一把再回来重试
        if (!Api.isHostReady()) {
            // The host lookup runs off the caller's thread, and its errors are swallowed. connect
            // is then called again, which re-checks host readiness.
            Thread {
                runCatching { Api.ensureHost() }
                connect()
            }.start()
            return
        }
        // 已连且 token 没变，跳过
        val cur = socket
        // A live socket is reused only for the same token, because the token is fixed in the
        // handshake auth when the socket is built.
        if (cur != null && cur.connected() && boundToken == tok) return
        // Same token but offline: the existing socket reconnects instead of a new one being built.
        // One still connecting or reconnecting (active) is left to it: a second connect would send
        // the server a second CONNECT, and the server then closes the connection.
        if (cur != null && boundToken == tok) { if (!cur.isActive) cur.connect(); return }
        // Reached only when the token differs or no socket exists. The old socket and its handlers
        // are torn down before the new auth is used.
        disconnect()
        boundToken = tok

        val opts = IO.Options().apply {
            auth = mapOf("token" to tok)
            reconnection = true
            // Reconnect waits start at 1 s and back off to at most 8 s, and each connection
            // attempt times out after 10 s.
            reconnectionDelay = 1_000L
            reconnectionDelayMax = 8_000L
            timeout = 10_000L
        }
        val s = IO.socket(Api.HOST, opts)

        // Runs on every successful connect, including automatic reconnects, so pending call
        // invites are queried again after each drop.
        s.on(Socket.EVENT_CONNECT) {
            _connected.value = true
            // 连上后查询待处理的通话邀请
            runCatching { s.emit("call:pending") }
        }
        s.on(Socket.EVENT_DISCONNECT) { _connected.value = false }
        s.on(Socket.EVENT_CONNECT_ERROR) { _connected.value = false }

        // Only a JSONObject first argument is forwarded; an event with another payload type or
        // none is ignored.
        s.on("message")      { a -> (a.firstOrNull() as? JSONObject)?.let { _messages.tryEmit(it) } }
        s.on("read")         { a -> (a.firstOrNull() as? JSONObject)?.let { _reads.tryEmit(it) } }
        s.on("recall")       { a -> (a.firstOrNull() as? JSONObject)?.let { _recalls.tryEmit(it) } }
        s.on("pinned")       { a -> (a.firstOrNull() as? JSONObject)?.let { _pinneds.tryEmit(it) } }
        s.on("typing")       { a -> (a.firstOrNull() as? JSONObject)?.let { _typing.tryEmit(it) } }
        // A missing or blank reason falls back to a fixed message, so collectors always receive
        // non-empty text.
        s.on("force_logout") { a ->
            val reason = (a.firstOrNull() as? JSONObject)?.optString("reason").orEmpty()
            _kicked.tryEmit(reason.ifBlank { "账号已在其他设备登录" })
        }
        // 通话信令
        s.on("call:incoming")      { a -> (a.firstOrNull() as? JSONObject)?.let { _callIncoming.tryEmit(it) }
                                          // 后端有 ack 函数，回应一下
                                          runCatching { (a.lastOrNull() as? io.socket.client.Ack)?.call() }
                                        }
        s.on("call:accepted")      { a -> (a.firstOrNull() as? JSONObject)?.let { _callAccepted.tryEmit(it) } }
        s.on("call:end")           { a -> (a.firstOrNull() as? JSONObject)?.let { _callEnd.tryEmit(it) } }
        s.on("call:offer")         { a -> (a.firstOrNull() as? JSONObject)?.let { _callOffer.tryEmit(it) } }
        s.on("call:answer")        { a -> (a.firstOrNull() as? JSONObject)?.let { _callAnswer.tryEmit(it) } }
        s.on("call:ice")           { a -> (a.firstOrNull() as? JSONObject)?.let { _callIce.tryEmit(it) } }
        s.on("call:missed-notice") { a -> (a.firstOrNull() as? JSONObject)?.let { _callMissed.tryEmit(it) } }

        // Stored before connecting, so outgoing helpers target this socket from now on.
        socket = s
        s.connect()
    }

    fun markRead(chatType: Int, peerId: Long) {
        // With no socket the read receipt is dropped silently, and errors thrown by emit are
        // swallowed.
        val s = socket ?: return
        runCatching {
            s.emit("read", JSONObject().put("chat_type", chatType).put("peer_id", peerId))
        }
    }
    fun typing(chatType: Int, peerId: Long) {
        val s = socket ?: return
        runCatching {
            s.emit("typing", JSONObject().put("chat_type", chatType).put("peer_id", peerId))
        }
    }
    fun recall(msgId: Long, cb: (Boolean, String) -> Unit) {
        // With no socket the callback fires at once with failure.
        val s = socket ?: return cb(false, "连接已断开")
        // Only errors thrown while sending reach onFailure; a server that never acknowledges
        // leaves cb uncalled.
        runCatching {
            s.emit("recall", JSONObject().put("id", msgId), io.socket.client.Ack { args ->
                val o = args.firstOrNull() as? JSONObject
                // Success requires the ack's first argument to be an object with code 200. A
                // missing or non-object reply counts as failure with an empty message.
                val ok = o?.optInt("code") == 200
                cb(ok, o?.optString("message").orEmpty())
            })
        }.onFailure { cb(false, it.message ?: "撤回失败") }
    }
    fun pin(msgId: Long, chatType: Int, toId: Long, cb: (Boolean, String) -> Unit) {
        val s = socket ?: return cb(false, "连接已断开")
        runCatching {
            s.emit("pin",
                JSONObject().put("id", msgId).put("chat_type", chatType).put("to_id", toId),
                io.socket.client.Ack { args ->
                    val o = args.firstOrNull() as? JSONObject
                    val ok = o?.optInt("code") == 200
                    cb(ok, o?.optString("message").orEmpty())
                })
        }.onFailure { cb(false, it.message ?: "置顶失败") }
    }

    /**
     * Queries the socket directly rather than the connected flow; it is false when there is no
     * socket.
     */
    fun connectedNow(): Boolean = socket?.connected() == true

    /** 直接 emit 一个事件（无 ack）。 */
    fun emit(ev: String, payload: JSONObject = JSONObject()) {
        val s = socket ?: return
        runCatching { s.emit(ev, payload) }
    }
    /** 带 ack 的 emit；回调收到应答的首个 JSONObject，未连接或发送失败时为 null。 */
    fun emitAck(ev: String, payload: JSONObject = JSONObject(), cb: ((JSONObject?) -> Unit)? = null) {
        val s = socket
        // The callback gets null both when there is no socket and when emit throws, so callers
        // handle one failure value.
        if (s == null) { cb?.invoke(null); return }
        val ok = runCatching {
            s.emit(ev, payload, io.socket.client.Ack { args ->
                cb?.invoke(args.firstOrNull() as? JSONObject)
            })
        }
        if (ok.isFailure) cb?.invoke(null)
    }

    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    @Synchronized
    fun disconnect() {
        // off() removes every handler first, so events from the closing socket no longer reach the
        // flows; any error is ignored.
        runCatching { socket?.off(); socket?.disconnect() }
        socket = null; boundToken = null
        _connected.value = false
        _kicked.resetReplayCache()
    }
}
