package com.cyvolin.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Header for the friends section. While kw is non-empty the count is fFilter.size, otherwise the
 * full friends list size.
 */
internal class ContactsSectionTitleLambda(
    private val kw: String,
    private val fFilter: List<Friend>,
    private val friends: MutableState<List<Friend>>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope) { val __body: (@Composable () -> Unit) = { if (kw.isNotEmpty()) SectionTitle("好友 (${fFilter.size})") else SectionTitle("好友 (${friends.value.size})") }; __body.invoke() }
}
