package com.cyvolin.chat

import androidx.compose.runtime.MutableState

/** Pinned-message events for this conversation → pinned state (cleared when no message is sent). */
 internal suspend fun collectPinned(conv: Conv, pinned: MutableState<Msg?>) {
    // One collector per call; runs until collection ends or the coroutine is cancelled.
    SocketMgr.pinneds.collect(PinnedCollector(conv, pinned))
}
