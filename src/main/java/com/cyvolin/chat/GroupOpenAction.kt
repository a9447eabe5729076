/*
 * Opens a tapped group by building a Conv from its id, name and avatar.
 */
package com.cyvolin.chat

internal class GroupOpenAction(
    private val onOpen: (Conv) -> Unit,
    private val g: Group
) : () -> Unit {
    override fun invoke() {
                                    onOpen(Conv(g.id, g.id, 2, g.name, "", 0L, 0, false, g.avatar))
                                }
}
