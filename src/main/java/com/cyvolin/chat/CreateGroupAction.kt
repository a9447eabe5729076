/*
 * Finishes a group creation request. It calls Api.groupCreate with the name and clears busy. If
 * the returned id is positive, it closes the create dialog, refreshes, and opens the new group as
 * a Conv. Otherwise it puts the returned or fallback error text into msg.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class CreateGroupAction(
    private val onRefresh: () -> Unit,
    private val onOpen: (Conv) -> Unit,
    private val name: String,
    private val busy: MutableState<Boolean>,
    private val createOpen: MutableState<Boolean>,
    private val msg: MutableState<String>
) {
    suspend fun run() {
                                // A failed request becomes (0, message) so both paths share the id check below
                                val pair: Pair<Long, String> = runCatching { Api.groupCreate(name) }
                                    .getOrElse { e -> 0L to (e.message ?: "创建失败") }
                                // Cleared before the branch so the button leaves its busy state
                                // whether creation succeeds or fails.
                                busy.value = false
                                if (pair.first > 0L) {
                                    createOpen.value = false
                                    onRefresh()
                                    onOpen(Conv(pair.first, pair.first, 2, name, "", 0L, 0, false, ""))
                                } else {
                                    // A failed call with a blank message, or a zero id with no
                                    // text, still shows the fallback text.
                                    msg.value = if (pair.second.isNotBlank()) pair.second else "创建失败"
                                }
                            }
}
