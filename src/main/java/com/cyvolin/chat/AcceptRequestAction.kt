/*
 * Accepts one friend request. It marks the request's id busy, calls Api.respond with true in a
 * coroutine, then clears busy, sets a toast and calls onHandled.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AcceptRequestAction(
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
                true,
            )
            // Cleared on success and on failure, so busy never stays on this id.
            busy.value = null
            toast.value = if (ok) "已添加为好友" else msg
            onHandled()
        }
    }
}
