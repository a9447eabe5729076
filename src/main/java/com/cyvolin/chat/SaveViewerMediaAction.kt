/*
 * Callback that saves the viewer's current media URL through MediaSaver and shows the result as a
 * toast.
 */
package com.cyvolin.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SaveViewerMediaAction(
    private val scope: CoroutineScope,
    private val viewerState: MutableState<String?>,
    private val ctx: Context
) : () -> Unit {
    override fun invoke() {
        // The URL is read when the callback runs, before the launch, and a null state becomes an
        // empty URL.
        val url = viewerState.value.orEmpty()
        scope.launch {
            // The name is a fixed prefix plus the current epoch milliseconds, so two saves in
            // different milliseconds get different names.
            val ok = MediaSaver.saveUrl(ctx, url, "miliao_" + System.currentTimeMillis())
            toast(ctx, if (ok) "已保存到相册" else "保存失败")
        }
    }
}
