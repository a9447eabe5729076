/*
 * A key function that returns null for any item, whatever its value.
 */
package com.cyvolin.chat

// 对任意条目返回 null
private object ForwardSheetNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
