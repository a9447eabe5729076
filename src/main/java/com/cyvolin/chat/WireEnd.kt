/*
 * Suspends while collecting SocketMgr.callEnd, passing each value to EndCollector.
 */
package com.cyvolin.chat

internal suspend fun wireEnd() {
    SocketMgr.callEnd.collect(EndCollector)
}
