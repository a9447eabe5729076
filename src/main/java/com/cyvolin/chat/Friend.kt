/*
 * Immutable contact record holding ids, names, avatar, online flag, py and initial.
 */
package com.cyvolin.chat

data class Friend(val id: Long, val name: String, val nickname: String, val username: String,
                  val avatar: String, val online: Boolean, val py: String, val initial: String)
