/*
 * Immutable value for one group: name, avatar, announcement, member count and role.
 */
package com.cyvolin.chat

data class Group(
    val id: Long, val name: String, val avatar: String,
    val announcement: String, val memberCount: Int, val role: Int
)
