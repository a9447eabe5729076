/*
 * Copies a message's text to the system clipboard as plain text, then closes the message menu and
 * shows a toast.
 */
package com.cyvolin.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.MutableState

internal class CopyAction(
    private val ctx: Context, private val mf: Msg, private val menuFor: MutableState<Msg?>,
) : () -> Unit {
    override fun invoke() {
        val cb = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cb.setPrimaryClip(ClipData.newPlainText("msg", mf.content))
        // The menu is cleared only after the clip is set.
        menuFor.value = null; toast(ctx, "已复制")
    }
}
