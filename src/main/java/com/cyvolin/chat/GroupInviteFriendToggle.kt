/*
 * Click handler that flips one friend's membership in the shared selection set.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class GroupInviteFriendToggle(
    private val friend: Friend,
    private val selState: MutableState<Set<Long>>,
) : () -> Unit {

    override fun invoke() {
        selState.value =
            if (selState.value.contains(friend.id)) {
                selState.value - friend.id
            } else {
                selState.value + friend.id
            }
    }
}
