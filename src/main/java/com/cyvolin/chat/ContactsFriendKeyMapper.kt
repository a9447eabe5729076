/*
 * Turns a per-item key function into an index-based one over the given Friend list.
 */
package com.cyvolin.chat

internal class ContactsFriendKeyMapper(
    private val key: (Any?) -> Any,
    private val items: List<Friend>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
