/*
 * One page of chat messages; pinned, degraded and error default to null, false and empty.
 */
package com.cyvolin.chat

data class HistoryPage(val msgs: List<Msg>, val pinned: Msg? = null, val degraded: Boolean = false, val error: String = "")
