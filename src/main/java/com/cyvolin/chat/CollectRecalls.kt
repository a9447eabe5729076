package com.cyvolin.chat

import androidx.compose.runtime.MutableState

 /**
  * Suspends while collecting socket recall events, which rewrite matching messages in state.
  */
 internal suspend fun collectRecalls(conv: Conv, msgs: MutableState<List<Msg>>) {
    SocketMgr.recalls.collect(RecallCollector(conv, msgs))
}
