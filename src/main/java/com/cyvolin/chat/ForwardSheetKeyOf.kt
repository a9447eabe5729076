/*
 * Turns a per-item key function into a lookup by index over a fixed list.
 */
package com.cyvolin.chat

// 按下标取条目的 key
private class ForwardSheetKeyOf(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
