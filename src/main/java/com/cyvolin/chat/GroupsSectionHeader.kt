/*
 * Shows the groups section title with the list's size, so three groups give 群聊 (3).
 */
package com.cyvolin.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.groupsSectionHeader(gFilter: List<Group>) {
    SectionTitle("群聊 (${gFilter.size})")
}
