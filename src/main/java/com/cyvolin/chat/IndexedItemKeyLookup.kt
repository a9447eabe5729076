package com.cyvolin.chat

/** Maps a lazy-list position to the key of the item at that position. */
class IndexedItemKeyLookup(
    private val items: List<Any>,
    private val key: (Int, Any) -> Any,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when position is outside the items range.
     */
    override fun invoke(position: Int): Any = key(position, items[position])
}
