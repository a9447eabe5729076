/*
 * Checkbox change handler that adds or removes one friend's id in the shared selection set.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

private class GroupInviteFriendCheck(
    private val friend: Friend,
    private val selState: MutableState<Set<Long>>,
) : (Boolean) -> Unit {

    override fun invoke(checked: Boolean) {
        // Assigns a new set instead of changing the old one, so Compose sees the state change;
        // adding an id that is already present leaves the set the same.
        selState.value =
            if (checked) {
                selState.value + friend.id
            } else {
                selState.value - friend.id
            }
    }
}
