package com.cyvolin.chat

/** One group member; role 1 owner, 2 admin, 0 member. */
data class Member(val id: Long, val name: String, val avatar: String, val role: Int, val online: Boolean, val username: String = "")
