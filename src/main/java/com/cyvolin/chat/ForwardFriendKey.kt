/*
 * Builds a friend's selection key by prefixing its id with f, so id 42 gives f42.
 */
package com.cyvolin.chat

internal object ForwardFriendKey : (Friend) -> String {
    override fun invoke(friend: Friend): String = "f${friend.id}"
}
