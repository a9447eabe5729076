/*
 * Suspends while collecting SocketMgr.callIce, passing each value to IceCollector.
 */
package com.cyvolin.chat

internal suspend fun wireIce() {
    SocketMgr.callIce.collect(IceCollector)
}
