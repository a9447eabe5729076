/*
 * Callable that clears the add-open flag and then refreshes the conversation list through
 * reloadConvs.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CloseAddAndReload(
    private val scope: CoroutineScope,
    private val addOpenState: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val convs: MutableState<List<Conv>>,
    private val err: MutableState<String>,
) : (() -> Unit) {
    override fun invoke() {
        addOpenState.value = false
        // Launched in scope, so invoke returns before the reload completes.
        scope.launch { reloadConvs(loading, convs, err) }
    }
}
