/*
 * Adapts an index-and-message key function into an index-only list key.
 */
package com.cyvolin.chat

class ItemKeyFunction(
    private val key: (Int, Msg)->Any,
    private val items: List<Msg>
	):(Int) -> Any
{
	override fun invoke(i : Int) = key(i, items[i])
}
