/*
 * Wraps a per-item contentType function as a lookup by index into items.
 */
package com.cyvolin.chat

class RequestsItemsContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? =
        contentType(items[i])
}
