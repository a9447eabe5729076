/*
 * Receives each JSON message emitted into it and decides whether to play a sound by comparing the
 * message's sender and chat with the chat currently open in SocketMgr.
 */
package com.cyvolin.chat

import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

/** 收到他人消息且不在对应聊天窗口、应用在前台时播放提示音。 */
object MessageFlowCollector: FlowCollector<JSONObject> {
    override suspend fun emit(value: JSONObject) {
        val from = value.optLong("from_id")
        // A missing from_id reads as 0, so those messages are skipped along with the user's own.
        if (from == 0L || from == Api.myId) return
        // A missing chat_type defaults to 1; type 2 matches the open chat by to_id, and any other
        // type matches by sender.
        val ct = value.optInt("chat_type", 1)
        val to = value.optLong("to_id")
        val inThisChat = if (ct == 2)
            (SocketMgr.chatType == 2 && SocketMgr.chatPeer == to)
        else (SocketMgr.chatType == 1 && SocketMgr.chatPeer == from)
        if (!inThisChat && MainActivity.foreground) Sound.msg()
    }

}
