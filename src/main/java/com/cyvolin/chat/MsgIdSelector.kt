/*
 * Key selector that returns each message's id and ignores the index.
 */
package com.cyvolin.chat

internal object MsgIdSelector : (Int, Msg) -> Long {
    override fun invoke(i: Int, m: Msg): Long = m.id
}
