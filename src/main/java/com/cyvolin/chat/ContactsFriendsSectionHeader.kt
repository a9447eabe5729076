/*
 * Shows the friends section title with a count: the filtered size while kw is non-empty, otherwise
 * the full friend list size.
 */
package com.cyvolin.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.friendsSectionHeader(kw: String, fFilter: List<Friend>, friends: List<Friend>) {
    if (kw.isNotEmpty()) SectionTitle("好友 (${fFilter.size})") else SectionTitle("好友 (${friends.size})")
}
