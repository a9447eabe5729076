/*
 * Opens a chat for one friend by building a Conv from its fields and passing it to onOpen, using
 * nickname when name is blank.
 */
package com.cyvolin.chat

internal class FriendOpenLambda(
    private val onOpen: (Conv) -> Unit,
    private val friend: Friend,
) : () -> Unit {
    override operator fun invoke() { onOpen(Conv(friend.id, friend.id, 1, friend.name.ifBlank { friend.nickname }, "", 0L, 0, false, friend.avatar, friend.username, friend.online)) }
}
