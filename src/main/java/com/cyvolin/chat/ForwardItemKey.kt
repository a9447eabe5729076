/*
 * Maps a list index to the key that the given function computes for the item there; the index must
 * be within items.
 */
package com.cyvolin.chat

private class ForwardItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
