package com.cyvolin.chat

/** One user found by a search. */
data class UserHit(val id: Long, val name: String, val avatar: String = "", val username: String = "", val signature: String = "")
