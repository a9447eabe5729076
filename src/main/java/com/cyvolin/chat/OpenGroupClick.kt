/*
 * Builds the group's Conv and passes it to the stored open callback.
 */
package com.cyvolin.chat

private class OpenGroupClick(private val onOpen: (Conv) -> Unit, private val g: Group) : () -> Unit {
    override fun invoke() {
        // The group id fills both leading Conv fields.
        onOpen(Conv(g.id, g.id, 2, g.name, "", 0L, 0, false, g.avatar))
    }
}
