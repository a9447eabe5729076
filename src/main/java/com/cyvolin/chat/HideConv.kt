/*
 * Callable that closes the sheet, drops the conversation locally at once, then launches
 * hideAndReload to hide it through Api.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class HideConv(
    private val scope: CoroutineScope,
    private val sheetForState: MutableState<Conv?>,
    private val convs: MutableState<List<Conv>>,
    private val sf: Conv,
    private val loading: MutableState<Boolean>,
    private val err: MutableState<String>,
) : (() -> Unit) {
    override fun invoke() {
        sheetForState.value = null
        // Optimistically drop from local state.
        convs.value = convs.value.filter {
            // A row is removed only when both chatType and peerId match sf.
            !(it.chatType == sf.chatType && it.peerId == sf.peerId)
        }
        scope.launch { hideAndReload(sf, loading, convs, err) }
    }
}
