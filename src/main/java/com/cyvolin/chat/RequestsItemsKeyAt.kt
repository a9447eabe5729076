/*
 * Wraps a per-item key function as a lookup by index into items.
 */
package com.cyvolin.chat

class RequestsItemsKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? =
        key(items[i])
}
