/*
 * Key function that returns null for every item, so no item gets its own key.
 */
package com.cyvolin.chat

private object ForwardItemDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
