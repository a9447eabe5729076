package com.cyvolin.chat

private suspend fun wireEnd() {
    // Suspends until callEnd completes or the calling coroutine is cancelled.
    SocketMgr.callEnd.collect(EndCollector)
}
