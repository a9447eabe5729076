/*
 * Per-item function that returns null for any input, so every item gets the same result.
 */
package com.cyvolin.chat

private object GroupInviteItemsNullKey : (Any?) -> Any? {

    override fun invoke(item: Any?): Any? {
        return null
    }
}
