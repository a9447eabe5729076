/*
 * Fills a lazy column from shared state, with friend rows first, then (only when groups exist) an
 * 8 dp gap and group rows, and always a trailing spacer. Each row builder gets the same busy and
 * selection state.
 */
package com.cyvolin.chat

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ForwardSheetColumnContent(
    private val friendsState: MutableState<List<Friend>>,
    private val busyState: MutableState<Boolean>,
    private val selState: MutableState<Set<String>>,
    private val groupsState: MutableState<List<Group>>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        val friends = friendsState.value
        // The list is read into a local once per invoke, so the key lambda and the row builders
        // index the same snapshot.
        lazyColumn.items(friends.size, key = { ForwardFriendKey(friends[it]) }) {
            ForwardSheetFriendItem(friends, busyState, selState)(this, it)
        }
        val groups = groupsState.value
        if (groups.isNotEmpty()) {
            lazyColumn.item(key = "gh") { Spacer(Modifier.height(8.dp)) }
            // "g<id>" keys stay apart from the friends' "f<id>" keys and the "gh" and "pad" items.
            lazyColumn.items(groups.size, key = { ForwardGroupKey(groups[it]) }) {
                ForwardSheetGroupItem(groups, busyState, selState)(this, it)
            }
        }
        // Adds 110 dp of empty space after the last row, even when both lists are empty.
        lazyColumn.item(key = "pad") { Spacer(Modifier.height(110.dp)) }
    }
}
