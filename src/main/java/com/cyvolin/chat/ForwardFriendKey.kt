package com.cyvolin.chat

internal object ForwardFriendKey : (Friend) -> String {
    /**
     * The "f" prefix keeps a friend key distinct from a group with the same id.
     */
    override fun invoke(it: Friend): String = "f${it.id}"
}
