/*
 * Wraps FriendRow as a lazy-list item and remembers its click handler per onOpen and friend pair.
 */
package com.cyvolin.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.friendRow(friend: Friend, onOpen: (Conv) -> Unit) {
    FriendRow(friend, remember(onOpen, friend) { FriendOpenLambda(onOpen, friend) })
}
