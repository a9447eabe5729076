/*
 * Callable that closes the sheet and launches setPinnedAndReload with sf's pinned flag inverted.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TogglePinned(
    private val sf: Conv,
    private val scope: CoroutineScope,
    private val sheetForState: MutableState<Conv?>,
    private val loading: MutableState<Boolean>,
    private val convs: MutableState<List<Conv>>,
    private val err: MutableState<String>,
) : (() -> Unit) {
    override fun invoke() {
        // Read from sf as captured when this callable was built, not from the current list.
        val want = !sf.pinned
        sheetForState.value = null
        scope.launch { setPinnedAndReload(sf, want, loading, convs, err) }
    }
}
