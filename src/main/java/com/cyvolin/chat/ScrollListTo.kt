/*
 * Jumps the list to index i without animation, suspending until done.
 */
package com.cyvolin.chat

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollListTo(state: LazyListState, i: Int) {
    state.scrollToItem(i)
}
