/*
 * Maps a list index to the content type of items[i].
 */
package com.cyvolin.chat

internal class GroupsItemContentType(
    private val contentType: (Group) -> Any?,
    private val items: List<Group>
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
