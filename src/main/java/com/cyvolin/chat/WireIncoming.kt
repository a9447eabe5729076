/*
 * Suspends while collecting SocketMgr.callIncoming, passing each value to IncomingCollector.
 */
package com.cyvolin.chat

// ── Socket wiring ──────────────────────────
internal suspend fun wireIncoming() {
    SocketMgr.callIncoming.collect(IncomingCollector)
}
