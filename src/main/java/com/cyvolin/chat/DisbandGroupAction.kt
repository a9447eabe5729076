/*
 * Disbands a group through the API and reports the outcome with a toast.
 */
package com.cyvolin.chat

import android.content.Context

internal class DisbandGroupAction(
    private val onGone: () -> Unit,
    private val gid: Long,
    private val ctx: Context,
) {
    suspend fun execute() {
        // Exceptions become a failed pair carrying a fixed error message, so nothing is thrown to
        // the caller.
        val result = runCatching { Api.groupDisband(gid) }.getOrElse { false to "网络错误" }
        if (result.first) {
            toast(ctx, "群已解散"); onGone()
        } else toast(ctx, result.second.ifBlank { "操作失败" })
    }
}
