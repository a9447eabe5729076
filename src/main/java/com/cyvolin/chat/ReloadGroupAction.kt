/*
 * Binds one group id to its info, members and loading states, so a caller can run reload for them
 * with a single suspend call.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ReloadGroupAction(
    private val gid: Long,
    private val info: MutableState<GroupInfo?>,
    private val members: MutableState<List<Member>>,
    private val loading: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        reload(gid, info, members, loading)
    }
}
