package com.cyvolin.chat

internal class ChatItemType(
    private val items: List<Msg>,
) : (Int) -> Any? {
    // All message rows share the same (null) content type.
    override fun invoke(i: Int): Any? {
        // Still indexes the list, so an out-of-range position throws.
        items[i]
        return null
    }
}
