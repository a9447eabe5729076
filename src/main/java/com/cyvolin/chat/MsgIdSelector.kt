package com.cyvolin.chat

internal object MsgIdSelector : Function2<Int, com.cyvolin.chat.Msg, Long> {
    /**
     * Returns the message id as the item key; the index is ignored.
     */
    override fun invoke(i: Int, m: com.cyvolin.chat.Msg): Long = m.id
}
