/*
 * Click handler for confirming a disband, which clears the confirmation flag and then runs
 * DisbandGroupAction in the given coroutine scope.
 */
package com.cyvolin.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DisbandGroupClick(
    private val scope: CoroutineScope,
    private val confirmDisband: MutableState<Boolean>,
    private val onGone: () -> Unit,
    private val gid: Long,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        // Cleared before launching, so the confirmation hides at once.
        confirmDisband.value = false
        scope.launch {
            DisbandGroupAction(onGone, gid, ctx).execute()
        }
    }
}
