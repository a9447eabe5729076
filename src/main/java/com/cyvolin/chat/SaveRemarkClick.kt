/*
 * Save handler for a contact remark. It trims the draft and closes the dialog before the request
 * starts. It then calls Api.setRemark in a coroutine. A blank remark on success is reported as
 * cleared. A failure shows the server's message, or a fallback text when that message is blank.
 */
package com.cyvolin.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SaveRemarkClick(private val scope: CoroutineScope, private val remarkDraft: MutableState<String>, private val remarkOpen: MutableState<Boolean>, private val conv: Conv, private val ctx: Context) : () -> Unit {
    override fun invoke() {
        val rm = remarkDraft.value.trim()
        remarkOpen.value = false
        scope.launch {
            val (ok, msg) = Api.setRemark(conv.peerId, rm)
            toast(ctx, if (ok) (if (rm.isBlank()) "已清除备注" else "备注已保存") else (if (msg.isBlank()) "保存失败" else msg))
        }
    }
}
