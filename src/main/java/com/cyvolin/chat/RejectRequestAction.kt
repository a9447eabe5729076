/*
 * Rejects one friend request. It follows the accept action, but calls Api.respond with false and
 * sets a different success toast.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RejectRequestAction(
    private val r: FriendReq,
    private val scope: CoroutineScope,
    private val busy: MutableState<Long?>,
    private val onHandled: () -> Unit,
    private val toast: MutableState<String?>,
) : () -> Unit {

    override fun invoke() {

        busy.value = r.id
        scope.launch {
            val (ok, msg) = Api.respond(
                r.id,
                false,
            )
            // Cleared on success and on failure, so busy never stays on this id.
            busy.value = null
            toast.value = if (ok) "已拒绝" else msg
            onHandled()
        }
    }
}
