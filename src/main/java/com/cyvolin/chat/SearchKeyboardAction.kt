/*
 * Runs a message search in the current conversation when the keyboard action fires, raising a busy
 * flag around a coroutine request.
 */
package com.cyvolin.chat

import android.content.Context
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SearchKeyboardAction(
    private val scope: CoroutineScope,
    private val searchKwState: MutableState<String>,
    private val searchBusyState: MutableState<Boolean>,
    private val conv: Conv,
    private val searchResState: MutableState<List<Msg>>,
    private val ctx: Context,
) : (KeyboardActionScope) -> Unit {
    /**
     * Blank or whitespace-only input does nothing; otherwise busy is set before the coroutine
     * launches.
     */
    override fun invoke(actionScope: KeyboardActionScope) {
        // A failed search is shown as an empty result
        if (!searchKwState.value.isBlank()) { searchBusyState.value = true; scope.launch { var r: List<Msg>
        try { r = Api.searchMessages(conv.chatType, conv.peerId, searchKwState.value.trim()) } catch (_: Throwable) { r = emptyList() }
        // Results are stored before busy clears, and the toast appears for both failed requests
        // and genuine empty matches.
        searchResState.value = r; searchBusyState.value = false; if (searchResState.value.isEmpty()) toast(ctx, "没有找到相关消息") } }
    }

}
