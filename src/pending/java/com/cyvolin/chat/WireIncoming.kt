package com.cyvolin.chat

// ── Socket wiring ──────────────────────────
private suspend fun wireIncoming() {
    // Suspends until callIncoming completes or the calling coroutine is cancelled.
    SocketMgr.callIncoming.collect(IncomingCollector)
}
