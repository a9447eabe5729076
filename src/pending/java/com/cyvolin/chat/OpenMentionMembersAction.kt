package com.cyvolin.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OpenMentionMembersAction(
    private val scope: CoroutineScope,
    private val mentionMode: MutableState<Boolean>,
    private val showMembers: MutableState<Boolean>,
    private val members: MutableState<List<Member>>,
    private val membersLoading: MutableState<Boolean>,
    private val conv: Conv,
) : () -> Unit {
    override fun invoke() {
        ChatScreenKt.setMentionMode(mentionMode, true)
        ChatScreenKt.setShowMembers(showMembers, true)
        // Load the member list only once; a failed load falls back to an empty list
        if (ChatScreenKt.getMembers(members).isEmpty() && !ChatScreenKt.getMembersLoading(membersLoading)) {
            // Set before launching, so repeated taps while loading don't start a second fetch.
            ChatScreenKt.setMembersLoading(membersLoading, true)
            scope.launch {
                // An error or an empty result leaves members empty, so the next open retries the
                // load.
                val ms = runCatching { Api.members(conv.peerId) }.getOrDefault(emptyList())
                ChatScreenKt.setMembers(members, ms)
                ChatScreenKt.setMembersLoading(membersLoading, false)
            }
        }
    }
}
