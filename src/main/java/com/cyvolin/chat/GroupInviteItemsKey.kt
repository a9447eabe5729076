/*
 * Turns a per-item key function into an index-based one over the captured list, and the key it
 * returns is non-null.
 */
package com.cyvolin.chat

private class GroupInviteItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
