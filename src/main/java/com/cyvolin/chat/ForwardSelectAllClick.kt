/*
 * Select-all button action whose direction is fixed when it is built: if all friends were selected
 * then, it removes every friend key, otherwise it adds them.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class ForwardSelectAllClick(
    private val allFriendsSelected: Boolean,
    private val friendKeys: Set<String>,
    private val sel: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() { sel.value = if (allFriendsSelected) sel.value - friendKeys else sel.value + friendKeys }
}
