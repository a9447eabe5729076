/*
 * Turns a per-item key function into an index-based one over the given Group list.
 */
package com.cyvolin.chat

internal class ContactsGroupKeyMapper(
    private val key: (Any?) -> Any,
    private val items: List<Group>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
