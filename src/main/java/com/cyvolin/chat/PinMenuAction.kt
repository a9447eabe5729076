/*
 * Callback that closes the message menu, then asks SocketMgr to pin this message in the
 * conversation. Only a failure is reported, as a toast.
 */
package com.cyvolin.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class PinMenuAction(
    private val msg: Msg,
    private val conv: Conv,
    private val menuForState: MutableState<Msg?>,
    private val scope: CoroutineScope,
    private val ctx: Context
) : () -> Unit {
    override fun invoke() {
        menuForState.value = null
        SocketMgr.pin(msg.id, conv.chatType, conv.peerId) { ok, err ->
            scope.launch(Dispatchers.Main) {
                // The toast runs on the main dispatcher, and a blank error text falls back to a
                // fixed message.
                if (!ok) toast(ctx, err.ifBlank { "置顶失败" })
            }
        }
    }
}
