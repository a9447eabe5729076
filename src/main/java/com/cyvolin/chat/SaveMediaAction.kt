/*
 * Closes the menu, then saves the media at the message's content URL in a coroutine and toasts the
 * result.
 */
package com.cyvolin.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SaveMediaAction(
    private val mf: Msg, private val scope: CoroutineScope,
    private val menuFor: MutableState<Msg?>, private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        val url = mf.content; menuFor.value = null
        scope.launch {
            // A millisecond timestamp suffix gives each saved file its own name.
            val ok = MediaSaver.saveUrl(ctx, url, "miliao_" + System.currentTimeMillis())
            toast(ctx, if (ok) "已保存到相册" else "保存失败")
        }
    }
}
