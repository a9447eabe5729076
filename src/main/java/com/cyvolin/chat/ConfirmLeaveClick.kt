/*
 * Confirm handler for leaving a group: it hides the confirmation at once, then calls
 * Api.leaveGroup for the peer in a coroutine and toasts the outcome.
 */
package com.cyvolin.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ConfirmLeaveClick(private val scope: CoroutineScope, private val confirmLeave: MutableState<Boolean>, private val conv: Conv, private val onBack: () -> Unit, private val ctx: Context) : () -> Unit {
    override fun invoke() {
        confirmLeave.value = false
        scope.launch {
            val (ok, msg) = Api.leaveGroup(conv.peerId)
            toast(ctx, if (ok) "已退出群聊" else msg)
            // Navigates back only on success; on failure the returned message is shown and the
            // screen stays.
            if (ok) onBack()
        }
    }
}
