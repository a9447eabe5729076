package com.cyvolin.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class ContactsGroupItemLambda(
    private val items: List<Group>,
    private val onOpen: (Conv) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, i: Int) { val __body: (@Composable () -> Unit) = { val group = items[i]; GroupRow(group, remember(onOpen, group) { ContactsGroupOpenLambda(onOpen, group) }) }; __body.invoke() }
}
