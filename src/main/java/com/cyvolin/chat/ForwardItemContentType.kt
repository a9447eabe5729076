/*
 * Maps a list index to the content type that the given function computes for the item at that
 * position.
 */
package com.cyvolin.chat

private class ForwardItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
