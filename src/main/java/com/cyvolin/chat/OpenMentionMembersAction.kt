/*
 * Turns on mention mode, shows the member list, and loads the conversation's members in a
 * coroutine when none are held yet. The loading flag and the emptiness check together keep more
 * than one load from running at a time.
 */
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
        mentionMode.value = true
        showMembers.value = true
        // Load the member list only once; a failed load falls back to an empty list
        if (members.value.isEmpty() && !membersLoading.value) {
            // Set before the launch, so a second tap during the load does not start another
            // request.
            membersLoading.value = true
            scope.launch {
                members.value = runCatching { Api.members(conv.peerId) }.getOrDefault(emptyList())
                membersLoading.value = false
            }
        }
    }
}
