package com.cyvolin.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class ContactsFriendItemLambda(
    private val items: List<Friend>,
    private val onOpen: (Conv) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, i: Int) { val __body: (@Composable () -> Unit) = { val friend = items[i]; FriendRow(friend, remember(onOpen, friend) { FriendOpenLambda(onOpen, friend) }) }; __body.invoke() }
}
