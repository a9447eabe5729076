/*
 * Click handler for confirming a leave, which clears the confirmation flag and then runs
 * LeaveGroupAction in the given coroutine scope.
 */
package com.cyvolin.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LeaveGroupClick(
    private val scope: CoroutineScope,
    private val confirmLeave: MutableState<Boolean>,
    private val onGone: () -> Unit,
    private val gid: Long,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        // Cleared before launching, so the confirmation hides at once.
        confirmLeave.value = false
        scope.launch {
            LeaveGroupAction(onGone, gid, ctx).execute()
        }
    }
}
