/*
 * Wraps GroupRow as a lazy-list item and remembers its click handler per onOpen and group pair.
 */
package com.cyvolin.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.groupRow(group: Group, onOpen: (Conv) -> Unit) {
    GroupRow(group, remember(onOpen, group) { GroupOpenAction(onOpen, group) })
}
