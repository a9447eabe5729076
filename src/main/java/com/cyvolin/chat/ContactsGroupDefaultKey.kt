/*
 * A fallback content-type function that returns null for any value.
 */
package com.cyvolin.chat

internal object ContactsGroupDefaultKey : (Any?) -> Any? {
    override operator fun invoke(@Suppress("UNUSED_PARAMETER") value: Any?): Any? = null
}
