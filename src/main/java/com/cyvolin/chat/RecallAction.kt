/*
 * Closes the menu and asks SocketMgr to recall this message by its id.
 */
package com.cyvolin.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class RecallAction(
    private val mf: Msg, private val menuFor: MutableState<Msg?>, private val scope: CoroutineScope,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        menuFor.value = null
        SocketMgr.recall(mf.id) { ok, err ->
            scope.launch(Dispatchers.Main) {
                if (!ok) toast(ctx, err.ifBlank { "撤回失败" })
            }
        }
    }
}
