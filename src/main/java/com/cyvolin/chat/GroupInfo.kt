/*
 * Immutable value for one group's details, adding owner, management flag and named integer
 * settings.
 */
package com.cyvolin.chat

data class GroupInfo(
    val id: Long, val name: String, val avatar: String, val announcement: String,
    val memberCount: Int, val myRole: Int, val ownerId: Long, val canManage: Boolean,
    val settings: Map<String, Int>
)
