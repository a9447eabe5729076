/*
 * On start, marks the user present, reconnects and recounts unread; on stop, marks the user away.
 */
package com.cyvolin.chat

/** 前后台切换时的同步：在线状态、socket 重连、未读总数。 */
object SyncEngine {
    suspend fun syncOnStart() {
        Api.setAway(false)
        SocketMgr.connect()
        runCatching { SocketMgr.setUnread(Api.recent().sumOf { it.unread }) }
    }

    suspend fun syncOnStop() {
        Api.setAway(true)
    }
}
