/*
 * Suspending wrapper that connects through SocketMgr, for callers in coroutines.
 */
package com.cyvolin.chat

internal suspend fun connectSocket() {
    SocketMgr.connect()
}
