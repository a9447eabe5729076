package com.cyvolin.chat

/**
 * One chat message. The first fields follow Api.parseMsg's order; createdAt is in ms, readAt in s.
 * sendState: 0 sent, 1 sending, 2 failed. status 99 marks a recalled message.
 */
data class Msg(
    val id: Long, val fromId: Long, val msgType: Int, val content: String, val createdAt: Long,
    val mine: Boolean, val chatType: Int, val caption: String = "", val readAt: Long = 0,
    val sys: Boolean = false, val replyTo: Long = 0, val replyName: String = "",
    val replyPreview: String = "", val senderName: String = "", val senderAvatar: String = "",
    val sendState: Int = 0, val recalled: Boolean = false, val status: Int = 0,
    val videoUri: String = "",
)
