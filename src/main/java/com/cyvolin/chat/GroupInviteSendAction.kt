/*
 * Sends a group invite to each selected friend one after another in a coroutine, then closes and
 * reports how many invites succeeded. The shared busy flag stays set for the whole run, which
 * blocks the dismiss action.
 */
package com.cyvolin.chat

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GroupInviteSendAction(
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val onDismiss: () -> Unit,
    private val onDone: (Int) -> Unit,
    private val selState: MutableState<Set<Long>>,
    private val gid: Long,
    private val ctx: Context,
) : () -> Unit {

    override fun invoke() {
        // Set before the launch, so the busy state shows before any request starts.
        busyState.value = true
        scope.launch {
            var okCount = 0
            for (fid in selState.value) {
                // A thrown exception is caught and counted as a failure with no message, so the
                // loop goes on.
                val res = runCatching { Api.groupInvite(gid, fid) }
                // An invite counts as a success only if the first result value is exactly true;
                // three ids with two true results give okCount 2.
                val ok = res.getOrNull()?.first == true
                val msg = res.getOrNull()?.second.orEmpty()
                if (ok) {
                    okCount += 1
                } else if (msg.isNotBlank()) {
                    // A failure shows a toast only when it carries a non-blank message.
                    toast(ctx, msg)
                }
            }
            busyState.value = false
            onDismiss()
            onDone(okCount)
        }
    }
}
