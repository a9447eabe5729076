/*
 * Confirms removing a member from a group: it clears the pending confirmation, then calls the kick
 * API in a coroutine, shows a toast with the outcome and reloads the group state only on success.
 */
package com.cyvolin.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class KickConfirmAction(
    private val scope: CoroutineScope,
    private val confirmKick: MutableState<Member?>,
    private val gid: Long,
    private val member: Member,
    private val context: Context,
    private val info: MutableState<GroupInfo?>,
    private val members: MutableState<List<Member>>,
    private val loading: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The confirmation is cleared before the request starts, so it is dismissed even if the
        // call fails.
        confirmKick.value = null
        scope.launch {
            // Any thrown error becomes a failed result with a fixed message, so the toast still
            // runs.
            val (ok, msg) = try { Api.groupKick(gid, member.id) } catch (e: Throwable) { false to "网络错误" }
            toast(context, if (ok) "已移出" else msg.ifBlank { "操作失败" })
            // Only a successful kick refreshes info, members and loading.
            if (ok) reload(gid, info, members, loading)
        }
    }
}
