/*
 * Immutable value holding one friend request, with generated equality and copy.
 */
package com.cyvolin.chat

data class FriendReq(
    val id: Long, val fromUid: Long, val name: String, val avatar: String,
    val message: String, val time: Long, val status: Int
)
