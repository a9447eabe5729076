/*
 * Maps a list index to the caller's key for that message.
 */
package com.cyvolin.chat

internal class ChatItemKey(
    private val key: (Int, Msg) -> Any,
    private val items: List<Msg>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
