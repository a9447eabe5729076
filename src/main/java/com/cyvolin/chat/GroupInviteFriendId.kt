/*
 * Function object that returns a friend's id wherever a Friend-to-Long selector is expected.
 */
package com.cyvolin.chat

private object GroupInviteFriendId : (Friend) -> Long {

    override fun invoke(friend: Friend): Long {
        return friend.id
    }
}
