/*
 * Key function that returns null for every item, so no explicit key is given.
 */
package com.cyvolin.chat

object RequestsItemsDefaultKey : (Any?) -> Nothing? {

    override fun invoke(o: Any?): Nothing? =
        null
}
