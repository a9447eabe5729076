/*
 * Immutable profile value with id, name, username and avatar; signature defaults to empty.
 */
package com.cyvolin.chat

data class Me(val id: Long, val name: String, val username: String, val avatar: String, val signature: String = "")
