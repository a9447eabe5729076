/*
 * Builds a friend's list key by prefixing its id with f, so id 42 gives f42.
 */
package com.cyvolin.chat

internal object FriendKeyLambda : (Friend) -> String {
    override operator fun invoke(friend: Friend): String = "f${friend.id}"
}
