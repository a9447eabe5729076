/*
 * Click handler that searches the conversation's messages for the trimmed keyword in a coroutine,
 * sets a busy flag around the call and publishes the results into shared state.
 */
package com.cyvolin.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChatSearchClick(
    private val scope: CoroutineScope,
    private val searchKw: MutableState<String>,
    private val searchBusy: MutableState<Boolean>,
    private val conv: Conv,
    private val searchRes: MutableState<List<Msg>>,
    private val ctx: Context
): () -> Unit
{
	override fun invoke() {
		if (!searchKw.value.isBlank()) {
			searchBusy.value = true
			scope.launch {
				val result = runCatching {
					Api.searchMessages(conv.chatType, conv.peerId, searchKw.value.trim())
				}
				// A failed call becomes an empty list, which then triggers the no-results toast.
				searchRes.value = result.getOrElse { emptyList() }
				searchBusy.value = false
				if (searchRes.value.isEmpty()) toast(ctx, "没有找到相关消息")
			}
		}
	}
}
