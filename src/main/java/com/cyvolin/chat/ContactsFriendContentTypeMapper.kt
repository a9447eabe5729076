/*
 * Turns a per-item content-type function into an index-based one by looking up the Friend at that
 * index in items.
 */
package com.cyvolin.chat

internal class ContactsFriendContentTypeMapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<Friend>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
