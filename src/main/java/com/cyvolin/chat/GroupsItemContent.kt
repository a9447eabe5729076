/*
 * Draws row i of a lazy group list as a GroupRow for items[i], with a click action that opens that
 * group.
 */
package com.cyvolin.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class GroupsItemContent(
    private val items: List<Group>,
    private val onOpen: (Conv) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        val g = items[i]
        scope.run {
                                            // Keyed on onOpen and g so a new action is built only
                                            // when either changes.
                                            val openGroup = remember(onOpen, g) {
                                GroupOpenAction(onOpen, g)
                            }
                            GroupRow(g, openGroup)
            }
    }
}
