package com.cyvolin.chat

private suspend fun wireIce() {
    // Suspends until callIce completes or the calling coroutine is cancelled.
    SocketMgr.callIce.collect(IceCollector)
}
