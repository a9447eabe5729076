package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class GroupInviteFriendToggle(
    private val friend: Friend,
    private val selState: MutableState<Set<Long>>,
) : () -> Unit {

    /**
     * A selected friend is removed, otherwise added; the set is replaced, not mutated.
     */
    override fun invoke() {
        setGroupInviteSheetSelection(
            selState,
            if (groupInviteSheetSelection(selState).contains(friend.id)) {
                groupInviteSheetSelection(selState) - friend.id
            } else {
                groupInviteSheetSelection(selState) + friend.id
            },
        )
    }
}
