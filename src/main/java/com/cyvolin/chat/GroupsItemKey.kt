/*
 * Maps a list index to the key that key gives for items[i].
 */
package com.cyvolin.chat

internal class GroupsItemKey(
    private val key: (Group) -> Any,
    private val items: List<Group>
) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
