/*
 * Maps a friend request to its id, for use as a stable list key.
 */
package com.cyvolin.chat

internal object RequestIdSelector : (FriendReq) -> Long {

    override fun invoke(req: FriendReq): Long =
        req.id
}
