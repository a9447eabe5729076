package com.cyvolin.chat

class ItemContentTypeFunction(
    private val items:List<Msg>
):(Int) -> Any?
{
	// Items have no content type; the lookup only checks the index.
	override fun invoke(i: Int): Any? {
		// An out-of-range index throws here instead of returning null.
		items[i]
		return null
	}
}
