/*
 * Turns a per-item content-type function into an index-based one by looking up the item in the
 * captured list.
 */
package com.cyvolin.chat

private class GroupInviteItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        // An index outside the list throws.
        return contentType(items[index])
    }
}
