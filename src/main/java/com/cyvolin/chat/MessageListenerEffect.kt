package com.cyvolin.chat

/**
 * Passes every SocketMgr message to MessageFlowCollector, suspending until the flow ends or the
 * caller is cancelled.
 */
suspend fun messageListenerEffect() {
   SocketMgr.messages.collect(MessageFlowCollector)
}
