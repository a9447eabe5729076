/*
 * Content type function that returns null for every item.
 */
package com.cyvolin.chat

internal class GroupsItemContentTypeNone : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
