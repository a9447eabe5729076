/*
 * Suspends while collecting SocketMgr.callAccepted, passing each value to AcceptedCollector.
 */
package com.cyvolin.chat

internal suspend fun wireAccepted() {
    SocketMgr.callAccepted.collect(AcceptedCollector)
}
