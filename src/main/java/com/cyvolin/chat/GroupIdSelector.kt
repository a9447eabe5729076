/*
 * Key selector for group lists: each Group is keyed by its id.
 */
package com.cyvolin.chat

internal class GroupIdSelector : (Group) -> Any {
    override fun invoke(group: Group) = group.id
}
