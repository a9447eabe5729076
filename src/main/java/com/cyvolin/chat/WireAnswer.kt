/*
 * Suspends while collecting SocketMgr.callAnswer, passing each value to AnswerCollector.
 */
package com.cyvolin.chat

internal suspend fun wireAnswer() {
    SocketMgr.callAnswer.collect(AnswerCollector)
}
