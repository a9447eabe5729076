/*
 * Holds one chat-list entry, and key packs the chat type and peer id into one number.
 */
package com.cyvolin.chat

data class Conv(val id: Long, val peerId: Long, val chatType: Int, val name: String, val last: String,
                val time: Long, val unread: Int, val pinned: Boolean,
                val avatar: String = "", val username: String = "",
                val online: Boolean = false,
                val muted: Boolean = false,
                val msgType: Int = 1) {
    /**
     * For example, chatType 2 and peerId 15 give 2000000015; keys stay distinct while peerId is
     * below 1_000_000_000.
     */
    val key: Long get() = chatType * 1_000_000_000L + peerId
}
