/*
 * Turns a per-item content-type function into a lookup by index over a fixed list.
 */
package com.cyvolin.chat

// 按下标取条目的 contentType
private class ForwardSheetContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
