/*
 * Click handler for the create button. It trims the entered group name, marks busy, and launches
 * CreateGroupAction in the given coroutine scope, which clears busy when the request ends.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CreateGroupClick(
    private val scope: CoroutineScope,
    private val gname: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val onRefresh: () -> Unit,
    private val onOpen: (Conv) -> Unit,
    private val createOpen: MutableState<Boolean>,
    private val msg: MutableState<String>
) : () -> Unit {
    override fun invoke() {
                                    val name = gname.value.trim()
                                    // Set synchronously, before the coroutine starts, so the label
                                    // shows the busy text at once.
                                    busy.value = true
                                    scope.launch {
                                        CreateGroupAction(onRefresh, onOpen, name, busy, createOpen, msg).run()
                                    }
                                }
}
