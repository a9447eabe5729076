/*
 * Click handler that closes search and animates the list to a chosen message, or shows a toast
 * when that message is not among the loaded messages.
 */
package com.cyvolin.chat

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScrollToMessageClick(
    private val scope: CoroutineScope,
    private val msgs: MutableState<List<Msg>>,
    private val msg: Msg,
    private val searchOpen: MutableState<Boolean>,
    private val listState: LazyListState,
    private val ctx: Context
):() -> Unit
{
	override fun invoke() {
		// Matching is by id, so -1 means the message is absent from the currently loaded list.
		val idx = msgs.value.indexOfFirst { it.id == msg.id }
		if (idx >= 0) {
			searchOpen.value = false
			scope.launch { listState.animateScrollToItem(idx) }
		} else toast(ctx, "该消息较早，上滑加载更多后再定位")
	}
}
