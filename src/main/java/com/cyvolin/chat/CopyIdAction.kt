/*
 * A no-argument callback that copies Api.myId as plain text to the system clipboard, then shows a
 * toast.
 */
package com.cyvolin.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

class CopyIdAction(private val ctx: Context) : () -> Unit {
    override fun invoke() {
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("id", Api.myId.toString()))
        toast(ctx, "ID 已复制")
    }
}
